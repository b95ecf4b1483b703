/*
 * Sorts scan results whose SSID equals the current one ahead of all others.
 */
package com.priteria.scanner

import android.net.wifi.ScanResult

class SsidMatchDescendingComparator(
    private val currentSsid: String
) : Comparator<ScanResult> {
    override fun compare(a: ScanResult, b: ScanResult): Int {
        return compareValues(b.SSID == currentSsid, a.SSID == currentSsid)
    }
}
