/*
 * Orders pairs alphabetically by their first element, ignoring case through US-locale lowercasing.
 */
package com.priteria.scanner

import java.util.Locale

class InstalledAppLabelComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        return compareValues(a.first.lowercase(Locale.US), b.first.lowercase(Locale.US))
    }
}
