/*
 * Validates a JSON receiving-label template against the printer's loaded media and turns it into a
 * document of elements measured in 203 dpi dots. parse checks the code, initials and timestamp,
 * reads the dimensions, then checks each element's type, box, variables and style. It then
 * substitutes the three allowed variables and scales every coordinate. qrPlacement encodes the
 * single QR and centres it in its box, and parse calls it so a QR that cannot fit fails during
 * parsing. fingerprint hashes the template together with the values filled into it, and
 * requireMedia compares the template size with the printer's media.
 */
package com.priteria.scanner

import com.google.gson.JsonParser
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.security.MessageDigest

object ReceivingTemplatePlan {
    /**
     * Only the dimensions object is read, and width, height and unit reach PrinterMedia as
     * strings; a missing key throws.
     */
    fun media(raw: String): PrinterMedia {
        val dimensions = JsonParser.parseString(raw).asJsonObject.getAsJsonObject("dimensions")
        return PrinterMedia.fromDimensions(
            dimensions["width"].asString,
            dimensions["height"].asString,
            dimensions["unit"].asString
        )
    }

    /**
     * Throws IllegalArgumentException when the template's size differs from the media chosen by
     * the printer QR, so layout stops before using another stock.
     */
    fun requireMedia(raw: String, printerQr: String): PrinterMedia {
        val actual = media(raw)
        require(actual == ReceivingPrinterProtocol.selection(printerQr).media) {
            "Receiving template size does not match the printer's loaded media"
        }
        return actual
    }

    fun qrPlacement(element: ReceivingTemplateElement): ReceivingQrPlacement {
        require(element.qr)
        val matrix = Encoder.encode(element.text, element.correction).matrix
        // Module size in dots, leaving a four-module quiet zone on each side
        val scale = minOf(element.width, element.height).toInt() / (matrix.width + 8)
        require(scale >= 3) { "QR is too small" }
        // With those numbers the symbol is 150 dots wide, so left is x + (200 - 150) / 2 = x + 25;
        // top is worked out the same way on the height.
        val left = element.x.toInt() + ((element.width.toInt() - matrix.width * scale) / 2)
        val top = element.y.toInt() + ((element.height.toInt() - matrix.height * scale) / 2)
        return ReceivingQrPlacement(matrix, scale, left, top)
    }

    fun fingerprint(
        templateId: Long,
        raw: String,
        code: String,
        initials: String,
        timestamp: String
    ): String {
        // NUL separators keep the field boundaries fixed, so moving characters from code into
        // initials changes the hash; the result is 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(
                buildString {
                    append(templateId).append('\u0000')
                    append(code).append('\u0000')
                    append(initials).append('\u0000')
                    append(timestamp).append('\u0000')
                    append(raw)
                }.toByteArray()
            )
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun parse(
        raw: String,
        code: String,
        initials: String,
        timestamp: String
    ): ReceivingTemplateDocument {
        // Size is counted in encoded bytes, not characters. Code must be R plus 7 to 10 digits,
        // and timestamp a 12-hour time such as 9:05 AM, so 09:05 AM is rejected.
        require(raw.toByteArray().size <= 24_000) { "Receiving template too large" }
        require(code.matches(Regex("R[0-9]{7,10}"))) { "Invalid receiving code" }
        // Called only to validate; its return value is not used.
        ReceivingPrinterProtocol.initials(initials)
        require(timestamp.matches(Regex("(?:[1-9]|1[0-2]):[0-5][0-9] [AP]M"))) {
            "Invalid label timestamp"
        }
        val root = JsonParser.parseString(raw).asJsonObject
        val dimensions = root.getAsJsonObject("dimensions")
        val media = media(raw)
        // A fractional or out-of-range dpi makes intValueExact throw, and that is reported with
        // the same message as a dpi outside the list.
        val dpi = try {
            dimensions["dpi"].asBigDecimal.intValueExact()
        } catch (_: Exception) {
            throw IllegalArgumentException("Unsupported template DPI")
        }
        require(dpi in listOf(203, 300, 600)) { "Unsupported template DPI" }
        // Template coordinates are converted to 203 dpi printer dots
        val scale = 203f / dpi
        val elements = root.getAsJsonArray("elements")
        // An empty array fails, as does one with more than 32 elements.
        require(elements.size() in 1..32) { "Invalid template elements" }
        val parsed = elements.map { element ->
            val obj = element.asJsonObject
            val type = obj["type"].asString
            require(type in listOf("text", "qrcode")) { "Unsupported receiving element" }
            if (obj.has("rotation")) {
                require(obj["rotation"].asDouble == 0.0) { "Unsupported rotation" }
            }
            val position = obj.getAsJsonObject("position")
            val size = obj.getAsJsonObject("size")
            val style = obj.getAsJsonObject("style")
            val x = position["x"].asFloat
            val y = position["y"].asFloat
            val width = size["width"].asFloat
            val height = size["height"].asFloat
            // Media microns are converted to template units at the template dpi, with 0.01 slack.
            // For example, 50800 microns at 300 dpi gives 600, so x + width may reach 600.01.
            require(
                listOf(x, y, width, height).all { it.isFinite() } &&
                    x >= 0f && y >= 0f && width > 0f && height > 0f &&
                    x + width <= media.widthMicrons * dpi / 25400.0 + 0.01 &&
                    y + height <= media.heightMicrons * dpi / 25400.0 + 0.01
            ) { "Element outside label" }
            val qr = type == "qrcode"
            // QR elements read data and text elements read content; the 1000-character limit
            // applies before substitution.
            val rawText = (if (qr) obj["data"] else obj["content"]).asString
            require(rawText.length <= 1000) { "Unsupported label variable" }
            // Matches any brace pair other than exactly {code}, {initials} or {timestamp}, so
            // {name} or {Code} is rejected.
            val unknownVariable = Regex("\\{(?!code\\}|initials\\}|timestamp\\})[^}]*\\}")
            require(!unknownVariable.containsMatchIn(rawText)) {
                "Unsupported label variable"
            }
            require(!style.has("markdown") || !style["markdown"].asBoolean) {
                "Unsupported markdown"
            }
            // QR data must be exactly {code}, and its shorter side must be at least 87 dots after
            // scaling.
            if (qr) require(rawText == "{code}" && minOf(width, height) * scale >= 87f) {
                "Invalid receiving QR"
            }
            val text = rawText
                .replace("{code}", code)
                .replace("{initials}", initials)
                .replace("{timestamp}", timestamp)
            // Defaults to 16 and is range-checked for QR elements as well.
            val fontSize = if (style.has("fontSize")) style["fontSize"].asFloat else 16f
            require(fontSize.isFinite() && fontSize in 4f..512f) { "Invalid text size" }
            // Colour, family, style, underline and weight are checked only for text elements.
            if (!qr) {
                require(
                    !style.has("color") ||
                        style["color"].asString.lowercase() in listOf("black", "#000000", "#000")
                ) { "Unsupported text color" }
                require(
                    !style.has("fontFamily") ||
                        style["fontFamily"].asString in listOf("Arial", "Helvetica", "sans-serif", "Roboto")
                ) { "Unsupported font" }
                require(!style.has("fontStyle") || style["fontStyle"].asString == "normal") {
                    "Unsupported font style"
                }
                require(!style.has("underline") || !style["underline"].asBoolean) {
                    "Unsupported underline"
                }
                require(
                    !style.has("fontWeight") ||
                        style["fontWeight"].asString in listOf("normal", "bold", "400", "700")
                ) { "Unsupported font weight" }
            }
            val align = if (style.has("align")) style["align"].asString else "left"
            require(align in listOf("left", "center", "right")) { "Unsupported text alignment" }
            // valueOf throws on any name outside L, M, Q and H; text elements, and QR elements
            // without the key, get M.
            val correction = if (qr && style.has("errorCorrection")) {
                ErrorCorrectionLevel.valueOf(style["errorCorrection"].asString)
            } else {
                ErrorCorrectionLevel.M
            }
            // Position, size and font size are all multiplied by scale, and bold is set only for
            // weight bold or 700.
            ReceivingTemplateElement(
                qr = qr,
                text = text,
                x = x * scale,
                y = y * scale,
                width = width * scale,
                height = height * scale,
                fontSize = fontSize * scale,
                auto = style.has("fontSizeAuto") && style["fontSizeAuto"].asBoolean,
                bold = style.has("fontWeight") &&
                    style["fontWeight"].asString in listOf("bold", "700"),
                align = align,
                correction = correction
            )
        }
        // Exactly one QR is required, so templates with none or with two fail here.
        require(parsed.count { it.qr } == 1) { "Template must contain one receiving QR" }
        // Fails early if the QR does not fit its box
        parsed.filter { it.qr }.forEach(::qrPlacement)
        return ReceivingTemplateDocument(media, parsed)
    }
}
