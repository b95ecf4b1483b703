/*
 * Debounces OCR reads: observe returns a value only after it repeats on enough consecutive frames,
 * and blank frames count as misses that clear the streak once they exceed maxMissedFrames.
 */
package com.priteria.scanner

/** Requires the same value on consecutive native OCR frames before returning it. */
class NativeOcrStabilizer(
    private val requiredFrames: Int,
    private val maxMissedFrames: Int = 0
) {
    private var previous: String? = null
    private var count = 0
    private var missed = 0
    private var firstReadAt = 0L

    fun observe(
        candidate: String?,
        nowMs: Long = System.nanoTime() / 1_000_000
    ): String? {
        // When misses are tolerated, a streak whose first read is over 900 ms old is dropped
        // before this frame counts.
        if (maxMissedFrames > 0 && count > 0 &&
            nowMs - firstReadAt > 900
        ) reset()
        if (candidate.isNullOrBlank()) {
            missed++
            if (missed > maxMissedFrames) reset()
            return null
        }
        if (candidate == previous) {
            count += 1
        } else {
            previous = candidate
            count = 1
            firstReadAt = nowMs
        }
        missed = 0
        // The threshold is clamped to 2..6, so requiredFrames 1 still needs two matches and 10
        // needs six.
        return candidate.takeIf { count >= requiredFrames.coerceIn(2, 6) }
    }

    fun reset() {
        previous = null
        count = 0
        missed = 0
        firstReadAt = 0
    }
}
