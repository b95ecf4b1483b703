/*
 * Lists flash strength levels to try in order, where 0 is off; variable strength with maximum 5
 * gives 1, 3, 5, 0.
 */
package com.priteria.scanner

internal object NativeOcrLighting {
    fun levels(
        hasFlash: Boolean,
        variableStrength: Boolean,
        maximum: Int,
    ): List<Int> = when {
        !hasFlash -> listOf(0)
        !variableStrength -> listOf(1, 0)
        else -> listOf(
            1,
            (maximum.coerceAtLeast(1) + 1) / 2,
            maximum.coerceAtLeast(1),
            0,
        ).distinct()
    }
}
