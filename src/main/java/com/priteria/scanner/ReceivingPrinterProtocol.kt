/*
 * Parses and builds printer-pairing QR strings, checks ids, initials, request identifiers and page
 * URLs, and encodes receiving codes as QR or Code 128. Validators throw IllegalArgumentException
 * through require, while the URL checks wrap parsing in runCatching and return false or null.
 */
package com.priteria.scanner

import com.google.zxing.WriterException
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder
import java.net.URI
import java.util.Locale
import java.util.UUID

object ReceivingPrinterProtocol {
    const val PREFIX = "COSBT1|"
    /**
     * Matches SP320 alone or followed by a space, underscore or hyphen, ignoring case and
     * surrounding whitespace.
     */
    fun isSp320Name(name: String) = Regex("^SP320(?:$|[ _-].*)", RegexOption.IGNORE_CASE).matches(
        name.trim())

    fun selection(qr: String): PrinterSelection {
        val value = qr.trim(); val parts = value.split('|')
        // Short form: a colon-separated address, optionally followed by one media token; the
        // address is returned uppercased.
        if (parts.size in 1..2 && Regex("^[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}$").matches(parts[0])) {
            return PrinterSelection(parts[0].uppercase(Locale.US), if (parts.size == 2) PrinterMedia.parse(parts[1]) else PrinterMedia.DEFAULT)
        }
        // The long form must match this exact layout; its 12 hex digits are split into six
        // colon-separated pairs.
        val single = Regex("^COSBT1\\|SP320\\|([0-9A-F]{12})\\|25\\.4\\|25\\.4\\|RECEIVING$").matchEntire(value)
            ?: throw IllegalArgumentException("Unsupported printer QR")
        return PrinterSelection(single.groupValues[1].chunked(2).joinToString(":"), PrinterMedia.DEFAULT)
    }
    fun address(qr: String) = selection(qr).address
    fun qr(address: String, media: PrinterMedia = PrinterMedia.DEFAULT): String {
        require(Regex("^[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}$").matches(address)) { "Invalid Bluetooth address" }
        return address.uppercase(Locale.US) + "|" + media.token
    }
    fun receivingContext(url: String, context: String): Boolean = runCatching {
        context == "receiving" && URI(url).path == "/scan/receivingInspection"
    }.getOrDefault(false)

    @Throws(WriterException::class)
    fun printerQrPlacement(printerQr: String): ReceivingQrPlacement {
        val selection = selection(printerQr)
        // Prefixed strings are encoded as given, short forms with a media token are rebuilt
        // through qr in normalized case, and a bare address is encoded alone.
        val payload = if (printerQr.startsWith(PREFIX)) printerQr
            else if (printerQr.contains('|')) qr(selection.address, selection.media) else selection.address
        val matrix = Encoder.encode(payload, ErrorCorrectionLevel.M).matrix
        val media = selection.media
        // Keeps a 4-module quiet zone, 48 dots of height for captions and a cap of 10: on 200x200
        // media a 25-module matrix gives min(192/33, 152/33) = min(5, 4) = 4, left 50, top 20.
        val scale = minOf(10, minOf((media.widthDots - 8) / (matrix.width + 8), (media.heightDots - 48) / (matrix.height + 8)))
        require(scale >= 3) { "Printer QR exceeds label size" }
        return ReceivingQrPlacement(matrix, scale, (media.widthDots - matrix.width * scale) / 2, 4 * scale + 4)
    }

    fun existingReceivingContext(url: String, id: Long): Boolean = runCatching {
        // The id range is checked before the path, so every path is rejected for out-of-range ids;
        // on the query path only an exact id= parameter counts, so id=420 does not match id 42.
        if (id !in 1L..Int.MAX_VALUE) return false
        val uri = URI(url)
        when {
            uri.path == "/scan/receivingInspection" -> true
            uri.path == "/receiving/$id" -> true
            uri.path == "/receiving-inspection" -> uri.rawQuery?.split("&")?.contains("id=$id") == true
            else -> false
        }
    }.getOrDefault(false)
    fun requestId(value: String) = value.also { require(Regex("^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$").matches(it)) { "Invalid request identifier" } }.let { UUID.fromString(value).toString() }
    fun code(id: Long): String {
        require(id in 1L..Int.MAX_VALUE) { "Invalid receiving number" }
        // 42 becomes R0000042.
        return "R" + id.toString().padStart(7, '0')
    }
    fun initials(value: String) = value.also { require(Regex("^[A-Z0-9]{1,6}$").matches(it)) { "Operator initials are unavailable" } }
    fun origin(url: String): String? = runCatching {
        val uri = URI(url); val secure = uri.scheme == "https"
        // Plain http is accepted only for the listed local hosts; any failed require or parse
        // makes the result null.
        require(secure || (uri.scheme == "http" && uri.host in listOf("localhost", "127.0.0.1", "10.0.2.2")))
        val host = uri.host; require(!host.isNullOrBlank() && uri.userInfo == null)
        // Default ports are dropped, so https on 443 gets no suffix while 8443 is kept.
        val port = if (uri.port >= 0 && uri.port != if (uri.scheme == "https") 443 else 80) ":" + uri.port else ""
        "${uri.scheme}://${host.lowercase(Locale.ROOT)}$port"
    }.getOrNull()
    @Throws(WriterException::class)
    fun receivingQr(id: Long): ByteMatrix = Encoder.encode(code(id), ErrorCorrectionLevel.M).matrix
    fun bars(id: Long): BooleanArray = Code128Writer().encode(code(id))
    fun barcodeScale(bars: BooleanArray) = (200 / (bars.size + 20)).also { require(it >= 1) { "Receiving barcode exceeds label width" } }
    fun maySend(state: String) = state == "prepared" || state == "failed"
}
