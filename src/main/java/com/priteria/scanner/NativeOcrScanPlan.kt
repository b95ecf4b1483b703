/*
 * Picks the next OCR attempt from the last result. Acceptance keeps it, and a rejected enhanced
 * attempt resets to plain. cropIndex survives resets, so the variant cycle resumes where it
 * stopped.
 */
package com.priteria.scanner

internal class NativeOcrScanPlan {
    data class Attempt(
        val enhanced: Boolean = false,
        val degrees: Int = 0,
        val strong: Boolean = false,
    ) {
        fun inputRotation(sensorDegrees: Int): Int =
            (degrees + sensorDegrees) % 360
    }

    private var cropIndex = 0

    var next: Attempt = Attempt()
        private set

    // After a rejected plain attempt, cycles through the four rotations, first normal then strong enhancement.
    fun observed(accepted: Boolean) {
        if (accepted) return
        if (next.enhanced) {
            next = Attempt()
            return
        }
        val index = cropIndex
        cropIndex = (cropIndex + 1) % 8
        next =
            Attempt(
                enhanced = true,
                degrees = (index % 4) * 90,
                strong = index >= 4,
            )
    }
}
