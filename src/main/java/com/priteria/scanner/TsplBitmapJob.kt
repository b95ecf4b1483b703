/*
 * Turns ARGB pixels into a TSPL print job: a header with label size and gap, then 1-bit BITMAP
 * data and PRINT. build sends the whole image as one BITMAP. buildCompact sends one cropped BITMAP
 * per run of inked rows and falls back to the full job when nothing is inked or the compact job is
 * not smaller.
 */
package com.priteria.scanner

import java.io.ByteArrayOutputStream

object TsplBitmapJob {
    fun buildCompact(width: Int, height: Int, pixels: IntArray, gapMm: Double, media: PrinterMedia = PrinterMedia.DEFAULT): ByteArray {
        // Built first so that its size and gap checks run, and so that a fallback exists for the
        // size comparison at the end.
        val full = build(width, height, pixels, gapMm, media)
        val inked = { x: Int, y: Int ->
            val argb = pixels[y * width + x]; val alpha = argb ushr 24
            val level = ((argb ushr 16 and 255) + (argb ushr 8 and 255) + (argb and 255)) / 3
            alpha >= 128 && level < 128
        }
        // A row is dirty when any pixel is opaque enough (alpha 128 or more) and darker than
        // mid-gray, which is the same test build uses.
        val dirty = BooleanArray(height) { y -> (0 until width).any { x -> inked(x, y) } }
        if (dirty.none { it }) return full
        val out = ByteArrayOutputStream()
        fun ascii(value: String) = out.write(value.toByteArray(Charsets.US_ASCII))
        ascii("SIZE ${media.widthMm} mm,${media.heightMm} mm\r\nGAP $gapMm mm,0 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\n")
        var row = 0
        while (row < height) {
            if (!dirty[row]) { row++; continue }
            var end = row + 1
            while (end < height && dirty[end]) end++
            var left = width
            var right = -1
            for (y in row until end) for (x in 0 until width) if (inked(x, y)) { left = minOf(left, x); right = maxOf(right, x) }
            // Each run of inked rows becomes one BITMAP cropped to its inked columns,
            // padded to whole bytes.
            val stride = (right - left + 8) / 8
            // Bits start at 1 (no print), and each inked pixel clears its bit, with the leftmost
            // pixel in the most significant bit; with left 10, x=13 clears bit 4 of byte 0.
            val bitmap = ByteArray(stride * (end - row)) { 0xff.toByte() }
            for (y in row until end) for (x in left..right) {
                if (inked(x, y)) bitmap[(y - row) * stride + (x - left) / 8] =
                    (bitmap[(y - row) * stride + (x - left) / 8].toInt() and (1 shl (7 - (x - left) % 8)).inv()).toByte()
            }
            ascii("BITMAP $left,$row,$stride,${end - row},0,")
            out.write(bitmap); ascii("\r\n"); row = end
        }
        ascii("PRINT 1,1\r\n")
        return out.toByteArray().takeIf { it.size < full.size } ?: full
    }

    fun build(width: Int, height: Int, pixels: IntArray, gapMm: Double, media: PrinterMedia = PrinterMedia.DEFAULT): ByteArray {
        // Rejects images larger than the media in dots, or images whose pixel count differs from
        // width times height.
        require(width in 1..media.widthDots && height in 1..media.heightDots && pixels.size == width * height) { "Label exceeds loaded media" }
        require(gapMm.isFinite() && gapMm in 0.5..5.0) { "Invalid label gap" }
        // One bit per pixel, rounded up to whole bytes; a width of 203 gives 26 bytes per row.
        val stride = (width + 7) / 8
        val bitmap = ByteArray(stride * height) { 0xff.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            val argb = pixels[y * width + x]
            val alpha = argb ushr 24
            val gray = ((argb ushr 16 and 0xff) + (argb ushr 8 and 0xff) + (argb and 0xff)) / 3
            if (alpha >= 128 && gray < 128) {
                val idx = y * stride + x / 8
                bitmap[idx] = (bitmap[idx].toInt() and (1 shl (7 - x % 8)).inv()).toByte()
            }
        }
        val head = "SIZE ${media.widthMm} mm,${media.heightMm} mm\r\nGAP $gapMm mm,0 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\n"
        val tail = "\r\nPRINT 1,1\r\n"
        return head.toByteArray(Charsets.US_ASCII) + "BITMAP 0,0,$stride,$height,0,".toByteArray(Charsets.US_ASCII) + bitmap + tail.toByteArray(Charsets.US_ASCII)
    }
}
