/*
 * Result of printerQrPlacement: QR matrix, dots per module and top-left drawing offset.
 */
package com.priteria.scanner

import com.google.zxing.qrcode.encoder.ByteMatrix

data class ReceivingQrPlacement(val matrix: ByteMatrix, val scale: Int, val left: Int, val top: Int)
