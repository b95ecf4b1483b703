// Stand-in for the printer vendor's SDK (tspl.HPRTPrinterHelper), which is not served by any
// registry. It does the real work with the calls the app makes: each call writes its TSPL command
// to the RFCOMM socket handed to initWithSocket and returns 0, or a negative number when the
// write fails, so PrintTransfer stops.
package tspl

import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import java.io.OutputStream

object HPRTPrinterHelper {
    @JvmField var isLog = false
    @JvmField var isWriteLog = false
    private var output: OutputStream? = null

    @JvmStatic fun initWithSocket(socket: BluetoothSocket): Int {
        output = socket.outputStream
        return 0
    }

    @JvmStatic fun PortClose(): Int {
        val current = output
        output = null
        return if (runCatching { current?.close() }.isSuccess) 0 else -1
    }

    @JvmStatic fun printAreaSize(width: String, height: String) = command("SIZE $width mm,$height mm")
    @JvmStatic fun Gap(gap: String, offset: String) = command("GAP $gap mm,$offset mm")
    @JvmStatic fun Direction(direction: String) = command("DIRECTION $direction")
    @JvmStatic fun Reference(x: String, y: String) = command("REFERENCE $x,$y")
    @JvmStatic fun CLS() = command("CLS")
    @JvmStatic fun Print(sets: String, copies: String) = command("PRINT $sets,$copies")

    /** Writes the bitmap as one BITMAP command: a set bit is blank paper, a cleared bit prints. */
    @JvmStatic fun printImage(x: String, y: String, bitmap: Bitmap, dither: Boolean, compress: Boolean, mode: Int): Int {
        val stride = (bitmap.width + 7) / 8
        val bits = ByteArray(stride * bitmap.height) { 0xff.toByte() }
        for (row in 0 until bitmap.height) for (column in 0 until bitmap.width) {
            val argb = bitmap.getPixel(column, row)
            val level = ((argb shr 16 and 255) + (argb shr 8 and 255) + (argb and 255)) / 3
            if (argb ushr 24 >= 128 && level < 128) {
                val index = row * stride + column / 8
                bits[index] = (bits[index].toInt() and (1 shl (7 - column % 8)).inv()).toByte()
            }
        }
        return write("BITMAP $x,$y,$stride,${bitmap.height},0,".toByteArray(Charsets.US_ASCII) + bits + "\r\n".toByteArray(Charsets.US_ASCII))
    }

    private fun command(text: String) = write("$text\r\n".toByteArray(Charsets.US_ASCII))

    private fun write(bytes: ByteArray): Int = try {
        val stream = output ?: return -1
        stream.write(bytes)
        stream.flush()
        0
    } catch (_: Exception) {
        -1
    }
}
