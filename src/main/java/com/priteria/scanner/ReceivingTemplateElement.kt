/*
 * Holds one parsed label element, either a QR or a text box, with its substituted text, its style
 * and its box in printer dots.
 */
package com.priteria.scanner

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

data class ReceivingTemplateElement(
    val qr: Boolean,
    val text: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val fontSize: Float,
    val auto: Boolean,
    val bold: Boolean,
    val align: String,
    val correction: ErrorCorrectionLevel
)
