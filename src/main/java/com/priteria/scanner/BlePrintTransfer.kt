package com.priteria.scanner

/**
 * Splits a receipt into BLE-safe packets and hands each one to [writeAcknowledged] in order.
 * The 3-byte subtraction reserves the ATT write header inside the negotiated MTU.
 */
object BlePrintTransfer {
    fun send(bytes: ByteArray, mtu: Int, writeAcknowledged: (ByteArray) -> Unit) {
        // Jobs must be 1 to 200,000 bytes.
        require(bytes.isNotEmpty() && bytes.size <= 200_000) { "Invalid printer job size" }
        require(mtu >= 23) { "Invalid BLE MTU" }
        // Chunks never exceed 20 bytes, even with a larger MTU. For example, mtu 185 gives min(20,
        // 182) = 20, so 1,000 bytes take 50 writes.
        val chunkSize = minOf(20, mtu - 3)
        var offset = 0
        while (offset < bytes.size) {
            val end = minOf(offset + chunkSize, bytes.size)
            writeAcknowledged(bytes.copyOfRange(offset, end))
            offset = end
        }
    }
}
