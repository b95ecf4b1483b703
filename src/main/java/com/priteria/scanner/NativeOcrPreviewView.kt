/*
 * Draws a camera overlay that dims the view except for a centered circle and outlines that circle
 * in white.
 */
package com.priteria.scanner

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

class NativeOcrPreviewView(activity: MainActivity) : View(activity) {
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(120, 0, 0, 0)
        style = Paint.Style.FILL
    }
    private val guide = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = activity.dp(3).toFloat()
        style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is 40% of the shorter side, so the circle spans 80% of it. A 1000x600 view
        // gets a radius of 240.
        val radius = min(width, height) * 0.40f
        // Darken everything outside the centered circle
        val blocker = Path().apply {
            // Even-odd fill turns the circle into a hole in the rectangle, so the inside stays
            // undimmed.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addCircle(width / 2f, height / 2f, radius, Path.Direction.CW)
        }
        canvas.drawPath(blocker, shade)
        canvas.drawCircle(width / 2f, height / 2f, radius, guide)
    }
}
