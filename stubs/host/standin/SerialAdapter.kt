// Stand-in for a USB serial adapter (CDC ACM) for runs under Robolectric, set up through
// Robolectric's own USB shadows: a device with a communication and a data interface, whose open
// connections keep the line settings the app sets and take the bytes a run feeds as the tester's
// output. It is not the adapter's firmware.
package standin

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbRequest
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

class SerialAdapter(vendorId: Int, productId: Int) {
    val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Stand-in", "USB Serial", "1.0",
        arrayOf(UsbConfiguration(1, "CDC", 0x80, 50).apply {
            setInterfaces(arrayOf(
                UsbInterface(0, 0, "Control", UsbConstants.USB_CLASS_COMM, 2, 1).apply {
                    setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)))
                },
                UsbInterface(1, 0, "Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
                    setEndpoints(arrayOf(
                        UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                        UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    ))
                },
            ))
        }),
        "0001", false, false, false, false, false,
    ).build(IUsbSerialReader.Default())

    /** Plugs the adapter in, with the app allowed to use it. */
    fun attach() {
        val usb = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
    }

    /** The connection the app has open and reading, once it has one. */
    fun line(seconds: Long = 10): SerialLine {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            SerialLine.opened.lastOrNull { it.reading }?.let { return it }
            Thread.sleep(20)
        }
        error("The app is not reading the adapter")
    }
}

/** Open adapter connections: the control requests the app sent, and bytes fed to its reads. */
@Implements(UsbDeviceConnection::class)
class SerialLine : ShadowUsbDeviceConnection() {
    val controls = CopyOnWriteArrayList<Pair<Int, ByteArray?>>()
    internal val incoming = LinkedBlockingQueue<ByteArray>()
    @Volatile internal var reader: SerialRequest? = null
    init { opened += this }

    /** Whether a read request is set up: bytes fed before that have no reader. */
    val reading get() = reader != null

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        controls += request to buffer?.copyOf(length)
        return length
    }

    @Implementation
    override fun requestWait(): UsbRequest = checkNotNull(reader) { "No read request" }.real

    /** The last SET_LINE_CODING: baud rate, stop bits code, parity, data bits. */
    val lineCoding: List<Int>? get() = controls.lastOrNull { it.first == 0x20 }?.second?.let { c ->
        listOf((c[0].toInt() and 255) or (c[1].toInt() and 255 shl 8) or (c[2].toInt() and 255 shl 16) or (c[3].toInt() shl 24), c[4].toInt(), c[5].toInt(), c[6].toInt())
    }

    /** The tester sends [text]; one read gets it, as one short USB packet would. */
    fun feed(text: String) = incoming.put(text.toByteArray())

    companion object { val opened = CopyOnWriteArrayList<SerialLine>() }
}

/** Bulk IN reads of an adapter: each completes with what the tester sent, like a short packet. */
@Implements(UsbRequest::class)
class SerialRequest : ShadowUsbRequest() {
    @RealObject lateinit var real: UsbRequest
    private var line: SerialLine? = null

    @Implementation
    override fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean {
        line = Shadow.extract<SerialLine>(connection).also { it.reader = this }
        return true
    }

    @Implementation
    override fun queue(buffer: ByteBuffer): Boolean {
        val chunk = line?.incoming?.take() ?: return false
        // An empty chunk is close(): the read ends without data.
        if (chunk.isEmpty()) return false
        buffer.put(chunk, 0, minOf(chunk.size, buffer.remaining()))
        return true
    }

    @Implementation
    override fun close() {
        line?.let { if (it.reader === this) it.reader = null }
        line?.incoming?.put(ByteArray(0))
    }
}
