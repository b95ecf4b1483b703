/*
 * Pairs a chosen printer address with its label media.
 */
package com.priteria.scanner

data class PrinterSelection(val address:String,val media:PrinterMedia)
