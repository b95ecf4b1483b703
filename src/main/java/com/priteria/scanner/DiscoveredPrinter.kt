package com.priteria.scanner

/** A supported BLE printer that answered discovery's connection probe. */
data class DiscoveredPrinter(
    val name: String,
    val address: String,
    val physicalBle: Boolean,
    val profile: String,
) {
    /** What the page bridge sends; the Printers dialog reads the same fields back. */
    fun bridgeFields(): Map<String, Any> = mapOf("name" to name, "address" to address, "profile" to profile)
}
