package com.priteria.scanner

/** Allows a single probe retry after a disconnect with status 133 when enough time remains. */
object BleDiscoveryPolicy {
    /**
     * Retries only the first attempt, only with at least 3.5 s left, and only on the exact
     * disconnect text that BlePrinterConnection builds for status 133.
     */
    fun retryProbe(message: String?, attempt: Int, remainingMs: Long): Boolean =
        attempt == 0 && remainingMs >= 3_500L && message == "BLE printer disconnected (133)"
}
