package com.priteria.scanner

import java.io.ByteArrayOutputStream

/**
 * Splits a byte stream into frames at the configured delimiter; a frame reaching 8192 bytes is
 * emitted early and marked oversized. In CRLF mode a trailing CR is held back until the next byte
 * shows whether it starts a CRLF.
 */
class SerialFramer(private val delimiter: String) {
    private val pending = ByteArrayOutputStream()
    private var overflow = false
    private var pendingCr = false

    /**
     * pendingCr and partial frames carry over between calls, so a CRLF split across two reads
     * still ends one frame.
     */
    fun feed(bytes: ByteArray, length: Int = bytes.size): List<Frame> {
        val frames = mutableListOf<Frame>()
        for (index in 0 until length) {
            val current = bytes[index].toInt() and 0xFF
            if (delimiter == "CRLF") {
                if (pendingCr) {
                    pendingCr = false
                    // A CR directly followed by LF ends the frame, and neither byte is kept.
                    if (current == '\n'.code) { finish(frames); continue }
                    // A CR not followed by LF is kept as ordinary data.
                    append(frames, '\r'.code)
                }
                if (current == '\r'.code) pendingCr = true else append(frames, current)
            } else {
                // Any delimiter other than CRLF or LF splits on CR.
                val terminator = if (delimiter == "LF") '\n'.code else '\r'.code
                if (current == terminator) finish(frames) else append(frames, current)
            }
        }
        return frames
    }

    private fun append(frames: MutableList<Frame>, value: Int) {
        pending.write(value)
        if (pending.size() >= 8192) {
            // Example: 10000 bytes without a delimiter emit an 8192-byte oversized frame, and the
            // next delimiter emits the remaining 1808 still marked oversized.
            frames += Frame(pending.toByteArray(), oversized = true)
            pending.reset()
            overflow = true
        }
    }
    private fun finish(frames: MutableList<Frame>) {
        // Back-to-back delimiters produce no empty frame, and clearing overflow lets the next
        // frame start unmarked.
        if (pending.size() > 0) frames += Frame(pending.toByteArray(), overflow)
        pending.reset()
        overflow = false
    }
    data class Frame(val bytes: ByteArray, val oversized: Boolean)
}
