/*
 * Maps OCR text to one of a rule's allowed values, falling back to the rule's regex. The allowed
 * map is keyed by normalized form and holds the trimmed original. Two or more distinct allowed
 * hits make match return null, the same case that isAmbiguous reports.
 */
package com.priteria.scanner

internal class NativeOcrMatcher(private val rule: NativeOcrRule) {
    private val allowed =
        rule.allowedValues
            .mapNotNull { value ->
                normalize(value).takeIf { it.isNotBlank() }?.let { it to value.trim() }
            }.toMap()

    fun match(recognizedText: String): String? {
        val candidates = candidates(recognizedText)
        val exact =
            candidates
                .mapNotNull { allowed[normalize(it)] }
                .distinct()
        if (exact.size > 1) return null
        if (exact.size == 1) return exact.first()
        val pattern = rule.pattern ?: return null
        // Regex.matches needs the whole candidate to match, and candidates keep insertion order,
        // so earlier lines win and tokens come before the joined line.
        return candidates.firstOrNull(pattern::matches)
    }

    fun isAmbiguous(recognizedText: String): Boolean =
        candidates(recognizedText)
            .mapNotNull { allowed[normalize(it)] }
            .distinct()
            .size > 1

    private fun candidates(text: String): List<String> =
        buildSet {
            text.lineSequence().forEach { line ->
                val uppercase = line.trim().uppercase()
                if (uppercase.isBlank()) return@forEach
                // For the line "lot: ab-12 x", this adds the tokens LOT, AB-12 and X, then the
                // whole normalized line LOTAB-12X.
                uppercase.split(Regex("[^A-Z0-9_-]+")).filter(String::isNotBlank).forEach(::add)
                normalize(uppercase).takeIf(String::isNotBlank)?.let(::add)
            }
        }.toList()

    companion object {
        fun normalize(value: String): String =
            value.trim().uppercase().replace(Regex("[^A-Z0-9_-]"), "")
    }
}
