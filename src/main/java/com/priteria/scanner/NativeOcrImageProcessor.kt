/*
 * Turns CameraX frames into ARGB bitmaps for OCR and preview. The grayscale paths read the first
 * plane as 8-bit luminance through a duplicated buffer. They count a 256-bin histogram, ask
 * NativeOcrContrast.lookup for a per-level mapping and pack each mapped value into an opaque gray
 * pixel. The color paths go through toBitmap, crop or scale the image, then hand it to adjustColor
 * for a color-matrix contrast and brightness change. An intermediate bitmap is recycled only when
 * a step returned a different instance, because several steps can hand back their input unchanged.
 */
package com.priteria.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import androidx.camera.core.ImageProxy
import kotlin.math.min

internal object NativeOcrImageProcessor {
    fun enhance(
        source: ImageProxy,
        strong: Boolean,
        contrastMultiplier: Float = 1f,
        brightnessOffset: Int = 0,
    ): Bitmap {
        // The smaller dimension gives the square side, and the luminance array must hold exactly
        // side*side values for the createBitmap call at the end.
        val side = min(source.width, source.height)
        val histogram = IntArray(256)
        val plane = source.planes[0]
        // The duplicate has its own position and limit, so reading it leaves the shared plane
        // buffer's position untouched.
        val buffer = plane.buffer.duplicate()
        val pixels = NativeOcrContrast.centerSquareLuminance(
            buffer = buffer,
            width = source.width,
            height = source.height,
            rowStride = plane.rowStride,
            pixelStride = plane.pixelStride,
        )
        // Only the center-square pixels are counted, so the lookup reflects the cropped region
        // rather than the whole frame.
        pixels.forEach { histogram[it]++ }
        val lookup = NativeOcrContrast.lookup(histogram, strong, contrastMultiplier, brightnessOffset)
        for (i in pixels.indices) {
            val value = lookup[pixels[i]]
            // Writes the mapped level into R, G and B under full alpha; for example, level 0x80
            // becomes 0xFF808080.
            pixels[i] = 0xFF000000.toInt() or (value shl 16) or (value shl 8) or value
        }
        return Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
    }

    fun grayscaleFrame(
        source: ImageProxy,
        contrastMultiplier: Float,
        brightnessOffset: Int,
    ): Bitmap {
        val plane = source.planes[0]
        val stored = ByteArray(source.width * source.height)
        val buffer = plane.buffer.duplicate()
        // Reads use absolute offsets from this start, so the loop never moves the buffer position.
        val start = buffer.position()
        val histogram = IntArray(256)
        for (row in 0 until source.height) {
            for (column in 0 until source.width) {
                // Row padding and pixel interleaving are skipped through the strides; for example,
                // with rowStride 672 the pixel at row 2, column 5 is at start + 1344 + 5 *
                // pixelStride.
                val value = buffer.get(start + row * plane.rowStride + column * plane.pixelStride)
                    .toInt() and 0xFF
                stored[row * source.width + column] = value.toByte()
                histogram[value]++
            }
        }
        // Full frames always pass false for the strong flag that enhance lets the caller choose.
        val lookup = NativeOcrContrast.lookup(histogram, false, contrastMultiplier, brightnessOffset)
        val pixels = IntArray(stored.size) { index ->
            val value = lookup[stored[index].toInt() and 0xFF]
            0xFF000000.toInt() or (value shl 16) or (value shl 8) or value
        }
        return Bitmap.createBitmap(
            pixels,
            source.width,
            source.height,
            Bitmap.Config.ARGB_8888,
        )
    }

    fun colorCrop(source: ImageProxy): Bitmap {
        val bitmap = source.toBitmap()
        val side = min(bitmap.width, bitmap.height)
        // Crops the centered square; for example, 640x480 gives side 480 at x offset 80 and y
        // offset 0. A square immutable frame comes back as the same instance, so only a distinct
        // original is recycled.
        return Bitmap.createBitmap(
            bitmap,
            (bitmap.width - side) / 2,
            (bitmap.height - side) / 2,
            side,
            side,
        ).also { cropped -> if (cropped !== bitmap) bitmap.recycle() }
    }

    fun adjustColor(
        source: Bitmap,
        contrastMultiplier: Float,
        brightnessOffset: Int,
    ): Bitmap {
        // Identity settings return the source instance itself, which is why callers compare
        // references before recycling.
        if (contrastMultiplier == 1f && brightnessOffset == 0) return source
        return Bitmap.createBitmap(
            source.width,
            source.height,
            Bitmap.Config.ARGB_8888,
        ).also { output ->
            // Scales each color channel around mid-gray and then shifts it by the brightness offset.
            Canvas(output).drawBitmap(
                source,
                0f,
                0f,
                Paint(Paint.FILTER_BITMAP_FLAG).apply {
                    // Each color channel becomes c*in + (1-c)*127.5 + b, and alpha passes through
                    // unchanged; with c=1.5 and b=10, an input of 200 gives 246.25, while mid-gray
                    // 127.5 only moves by b.
                    colorFilter = ColorMatrixColorFilter(
                        ColorMatrix(
                            floatArrayOf(
                                contrastMultiplier, 0f, 0f, 0f,
                                (1f - contrastMultiplier) * 127.5f + brightnessOffset,
                                0f, contrastMultiplier, 0f, 0f,
                                (1f - contrastMultiplier) * 127.5f + brightnessOffset,
                                0f, 0f, contrastMultiplier, 0f,
                                (1f - contrastMultiplier) * 127.5f + brightnessOffset,
                                0f, 0f, 0f, 1f, 0f,
                            ),
                        ),
                    )
                },
            )
        }
    }

    fun previewFrame(
        source: ImageProxy,
        maximumSide: Int,
        grayscale: Boolean,
        contrastMultiplier: Float,
        brightnessOffset: Int,
    ): Bitmap {
        val sourceWidth = source.width
        val sourceHeight = source.height
        // The scale is capped at 1, so frames are only shrunk; maximumSide 320 on 1280x720 gives
        // 0.25 and a 320x180 preview. The coerceAtLeast(1) calls keep extreme scales from asking
        // for a zero-sized bitmap.
        val scale = (maximumSide.toFloat() / maxOf(sourceWidth, sourceHeight)).coerceAtMost(1f)
        val width = (sourceWidth * scale).toInt().coerceAtLeast(1)
        val height = (sourceHeight * scale).toInt().coerceAtLeast(1)
        val preview = if (grayscale) {
            val plane = source.planes[0]
            val buffer = plane.buffer.duplicate()
            val start = buffer.position()
            val luminance = IntArray(width * height)
            for (i in luminance.indices) {
                // Nearest-neighbour sampling; with width 320 over a 1280x720 source, index 1000
                // maps to x = 40*1280/320 = 160 and y = 3*720/180 = 12.
                val x = (i % width) * sourceWidth / width
                val y = (i / width) * sourceHeight / height
                luminance[i] = buffer.get(start + y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF
            }
            val histogram = IntArray(256)
            luminance.forEach { histogram[it]++ }
            val lookup = NativeOcrContrast.lookup(histogram, false, contrastMultiplier, brightnessOffset)
            Bitmap.createBitmap(
                IntArray(luminance.size) { index ->
                    val value = lookup[luminance[index]]
                    0xFF000000.toInt() or (value shl 16) or (value shl 8) or value
                },
                width,
                height,
                Bitmap.Config.ARGB_8888,
            )
        } else {
            val bitmap = source.toBitmap()
            val scaled = Bitmap.createScaledBitmap(bitmap, width, height, true)
            // createScaledBitmap can return its input when the size already matches, so the
            // original is recycled only if a new bitmap came back.
            if (scaled !== bitmap) bitmap.recycle()
            adjustColor(scaled, contrastMultiplier, brightnessOffset).also { adjusted ->
                if (adjusted !== scaled) scaled.recycle()
            }
        }
        // Rotation is applied after both branches so grayscale and color previews come out upright
        // the same way, with filtering on for non-right-angle sampling.
        val rotation = source.imageInfo.rotationDegrees
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(
            preview,
            0,
            0,
            preview.width,
            preview.height,
            matrix,
            true,
        ).also { transformed -> if (transformed !== preview) preview.recycle() }
    }
}
