/*
 * Draws receiving and printer-pairing labels as white ARGB bitmaps, letting
 * ReceivingPrinterProtocol validate inputs, build code text and encode QR matrices first. Each
 * label paints dark QR modules as filled squares of a whole-number scale, then centers bold
 * captions beneath them. The receiving label uses a fixed 200x200 page, while the printer label
 * takes its size from the media parsed out of the printer QR.
 */
package com.priteria.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.zxing.WriterException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReceivingLabelRenderer {
    private fun page(): Bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    /**
     * With anti-aliasing off, glyph pixels stay solid black on the white page; the text is
     * centered on x=center with its baseline at y.
     */
    private fun caption(canvas: Canvas, text: String, y: Float, size: Float, center: Float = 100f) {
        val paint = Paint().apply {
            color = Color.BLACK
            textSize = size
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            isAntiAlias = false
        }
        canvas.drawText(text, center, y, paint)
    }

    @Throws(WriterException::class)
    fun receiving(id: Long, initials: String, timestamp: Long): Bitmap {
        // Called only for its check, before any drawing: it throws unless the initials are 1 to 6
        // uppercase letters or digits.
        ReceivingPrinterProtocol.initials(initials)
        require(timestamp > 0) { "Invalid print timestamp" }
        val code = ReceivingPrinterProtocol.code(id)
        val matrix = ReceivingPrinterProtocol.receivingQr(id)
        // Whole pixels per module with a 4-module quiet zone on each side inside 124 pixels: a
        // 21-module matrix gives 124/29 = 4, so the code is drawn 84 pixels wide at left 58, top
        // 16.
        val scale = (124 / (matrix.width + 8)).also { require(it >= 3) { "Receiving QR exceeds label width" } }
        val bitmap = page()
        val canvas = Canvas(bitmap); val paint = Paint().apply { color = Color.BLACK }
        val left = (200 - matrix.width * scale) / 2; val top = scale * 4
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix.get(x,y).toInt() == 1)
            canvas.drawRect((left+x*scale).toFloat(), (top+y*scale).toFloat(), (left+(x+1)*scale).toFloat(), (top+(y+1)*scale).toFloat(), paint)
        caption(canvas, code, 140f, 18f)
        caption(canvas, "By $initials", 159f, 17f)
        // Both lines use the device's default time zone; z prints its short name.
        caption(canvas, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(timestamp)), 177f, 14f)
        caption(canvas, SimpleDateFormat("HH:mm z", Locale.US).format(Date(timestamp)), 194f, 14f)
        return bitmap
    }

    @Throws(WriterException::class)
    fun printer(printerQr: String): Bitmap {
        val selection = ReceivingPrinterProtocol.selection(printerQr)
        val media = selection.media
        val placement = ReceivingPrinterProtocol.printerQrPlacement(printerQr)
        val matrix = placement.matrix
        val scale = placement.scale
        val bitmap = Bitmap.createBitmap(media.widthDots, media.heightDots, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val canvas = Canvas(bitmap); val paint = Paint().apply { color = Color.BLACK }
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix.get(x,y).toInt()==1)
            canvas.drawRect((placement.left+x*scale).toFloat(), (placement.top+y*scale).toFloat(), (placement.left+(x+1)*scale).toFloat(), (placement.top+(y+1)*scale).toFloat(), paint)
        // Both captions sit in the bottom strip that printerQrPlacement keeps free by reserving 48
        // dots of height in its scale.
        fitCaption(media, canvas, selection.address, (media.heightDots - 23).toFloat(), 11f)
        fitCaption(media, canvas, media.token, (media.heightDots - 7).toFloat(), 13f)
        return bitmap
    }

    private fun fitCaption(media: PrinterMedia, canvas: Canvas, text: String, y: Float, maxSize: Float) {
        val paint = Paint().apply { color = Color.BLACK; textSize = maxSize; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.CENTER; isAntiAlias = false }
        // Shrinks in 0.25 steps until the text fits within 4 dots of each edge or reaches size 6;
        // if it is still too wide, the require below throws.
        while (paint.measureText(text) > media.widthDots - 8 && paint.textSize > 6f) paint.textSize -= 0.25f
        require(paint.measureText(text) <= media.widthDots - 8) { "Printer caption does not fit loaded media" }
        canvas.drawText(text, media.widthDots / 2f, y, paint)
    }
}
