/*
 * Prepares OCR input by sampling luminance from a camera plane and computing a 256-entry tone map.
 */
package com.priteria.scanner

import java.nio.ByteBuffer
import kotlin.math.min

/** Reads the luminance of the centered square, then builds a contrast-stretching lookup table. */
object NativeOcrContrast {
    /**
     * Reads bytes by absolute index from the buffer's current position, so the position does not
     * move. For 640x480, the square is 480 wide and starts at x=80, y=0.
     */
    fun centerSquareLuminance(buffer: ByteBuffer, width: Int, height: Int, rowStride: Int, pixelStride: Int): IntArray {
        val size = min(width, height)
        val left = (width - size) / 2
        val top = (height - size) / 2
        val source = buffer.position()
        return IntArray(size * size) { index ->
            val x = left + index % size
            val y = top + index / size
            buffer.get(source + y * rowStride + x * pixelStride).toInt() and 0xff
        }
    }

    fun lookup(histogram: IntArray, strong: Boolean, contrastMultiplier: Float = 1f, brightnessOffset: Int = 0): IntArray {
        val total = histogram.sum()
        if (total == 0) return IntArray(256) { it }
        // Up to 2% of pixels may clip at each end. For example, a total of 10000 lets 200 dark and
        // 200 bright pixels saturate.
        val clipAllowance = total / 50
        var clippedLow = 0
        var low = 0
        while (low < 255 && clippedLow + histogram[low] <= clipAllowance) clippedLow += histogram[low++]
        var clippedHigh = 0
        var high = 255
        while (high > low && clippedHigh + histogram[high] <= clipAllowance) clippedHigh += histogram[high--]
        // An empty histogram, or a range narrower than 16 levels, returns the identity map.
        if (high - low < 16) return IntArray(256) { it }
        return IntArray(256) { value ->
            val stretched = (value - low) * 255f / (high - low)
            val gain = (if (strong) 1.5f else 1f) * contrastMultiplier.coerceIn(0.5f, 2.5f)
            (((stretched - 127.5f) * gain + 127.5f) + brightnessOffset.coerceIn(-80, 80)).toInt().coerceIn(0, 255)
        }
    }
}
