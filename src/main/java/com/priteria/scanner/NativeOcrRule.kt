/*
 * Describes one field to scan. Fixed-list rules without a pattern confirm after 2 frames; others
 * use stableFrames clamped to 3..6.
 */
package com.priteria.scanner

internal data class NativeOcrRule(
    val fieldId: String,
    val label: String,
    val allowedValues: List<String> = emptyList(),
    val pattern: Regex? = null,
    val stableFrames: Int = 3,
    val previewThumbnail: Boolean = false,
) {
    val confirmationFrames: Int
        get() = if (allowedValues.isNotEmpty() && pattern == null) 2 else stableFrames.coerceIn(3, 6)
}
