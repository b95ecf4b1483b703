/*
 * Orders Wi-Fi scan results by a prior comparator first, breaking its ties by putting the
 * strongest signal level first.
 */
package com.priteria.scanner

import android.net.wifi.ScanResult

class LevelDescendingComparator(
    private val previous: Comparator<ScanResult>
) : Comparator<ScanResult> {
            override fun compare(a: ScanResult, b: ScanResult): Int {
                val previousCompare = previous.compare(a, b)
                if (previousCompare != 0) return previousCompare
                return compareValues(b.level, a.level)
            }
        }
