package com.priteria.scanner

import java.util.UUID

object BlePrinterProfiles {
    private val serviceUuid = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
    private val writerUuid = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
    private val protocol = ReceivingPrinterProtocol

    /**
     * candidate() returns null for a name accepted by more than one entry, so adding a profile
     * whose matcher overlaps an existing one makes both unmatchable.
     */
    val supported = listOf(
        BlePrinterProfile(
            id = "idprt-sp320-tspl",
            service = serviceUuid,
            writer = writerUuid,
            matchesName = protocol::isSp320Name,
        ),
    )

    /** Returns the only profile whose name matcher accepts [name], or null when none or several do. */
    fun candidate(name: String): BlePrinterProfile? =
        supported.singleOrNull { it.matchesName(name) }
}
