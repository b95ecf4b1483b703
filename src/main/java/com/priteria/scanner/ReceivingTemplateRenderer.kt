/*
 * Draws receiving-label elements onto a white ARGB bitmap sized to the printer media. QR elements
 * become black squares, one per dark matrix cell, and non-empty text elements are laid out line by
 * line inside their boxes. Text can shrink before the fit check, and any failure recycles the
 * bitmap before rethrowing.
 */
package com.priteria.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

object ReceivingTemplateRenderer {
    fun render(elements: List<ReceivingTemplateElement>): Bitmap {
        // Media comes from the list only when it is a ReceivingTemplateDocument; a plain list uses
        // PrinterMedia.DEFAULT.
        val media = (elements as? ReceivingTemplateDocument)?.media ?: PrinterMedia.DEFAULT
        val bitmap = Bitmap.createBitmap(media.widthDots, media.heightDots, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE); val canvas = Canvas(bitmap)
        return try {
            elements.forEach { e ->
                if (e.qr) {
                    val (matrix, scale, left, top) = ReceivingTemplatePlan.qrPlacement(e)
                    val dark = Paint().apply { color = Color.BLACK }
                    for (y in 0 until matrix.height) {
                        for (x in 0 until matrix.width) {
                            // Each cell equal to 1 fills a scale-by-scale square; with scale 4 and
                            // left 10, cell x=2 spans 18 to 22.
                            if (matrix[x, y].toInt() == 1) {
                                canvas.drawRect(
                                    (left + x * scale).toFloat(),
                                    (top + y * scale).toFloat(),
                                    (left + (x + 1) * scale).toFloat(),
                                    (top + (y + 1) * scale).toFloat(),
                                    dark
                                )
                            }
                        }
                    }
                } else if (e.text.isNotEmpty()) {
                    val p = Paint().apply {
                        color = Color.BLACK
                        isAntiAlias = false
                        textSize = e.fontSize
                        typeface = Typeface.create(Typeface.SANS_SERIF, if (e.bold) Typeface.BOLD else Typeface.NORMAL)
                    }
                    val lines = e.text.split('\n')
                    if (e.auto) {
                        // Shrink the font in quarter steps until every line fits the box.
                        while (!fits(lines, p, e) && p.textSize > 4f) {
                            p.textSize -= 0.25f
                        }
                    }
                    // Fixed-size text that does not fit fails here, and so does auto text when
                    // shrinking stopped at 4f; the exception is caught below.
                    require(fits(lines, p, e)) { "Receiving text does not fit its saved box" }
                    val lineHeight = p.fontMetrics.descent - p.fontMetrics.ascent
                    // The first baseline is the box top plus half the spare height, minus ascent
                    // (which is negative); for height 100 and two 20-px lines, that is
                    // y+30-ascent.
                    var y = e.y + (e.height - (lineHeight * lines.size)) / 2f - p.fontMetrics.ascent
                    lines.forEach { line ->
                        val x = e.x + when (e.align) {
                            "center" -> (e.width - p.measureText(line)) / 2f
                            "right" -> e.width - p.measureText(line)
                            else -> 0f
                        }
                        canvas.drawText(line, x, y, p); y += lineHeight
                    }
                }
            }
            bitmap
        } catch (error: Exception) {
            // Frees the pixel memory so a failed render does not keep it; the caller only sees the
            // exception.
            bitmap.recycle(); throw error
        }
    }
    /**
     * Text fits only when every line's width stays within the box and the stacked line heights
     * stay within its height.
     */
    private fun fits(lines: List<String>, p: Paint, e: ReceivingTemplateElement): Boolean =
        lines.all { p.measureText(it) <= e.width } && (p.fontMetrics.descent - p.fontMetrics.ascent) * lines.size <= e.height
}
