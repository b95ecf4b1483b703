package com.priteria.scanner

import java.util.UUID

/** One supported BLE receipt printer. */
data class BlePrinterProfile(
    val id: String,
    val service: UUID,
    val writer: UUID,
    val matchesName: (String) -> Boolean,
)
