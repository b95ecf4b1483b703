/*
 * Holds label media size in whole microns, enforces the supported range and derives millimetre
 * strings, 203 dpi dot counts and a "WxHmm" token that parse reads back.
 */
package com.priteria.scanner

import kotlin.math.roundToInt

data class PrinterMedia(val widthMicrons:Int,val heightMicrons:Int){
 init{require(widthMicrons in 25_000..72_000&&heightMicrons in 25_000..300_000){"Supported media is 25–72 mm wide and 25–300 mm tall"}}
 /**
  * Dots use 203 per inch: 50 800 microns gives 50800*203/25400 = 406 dots.
  */
 val widthMm get()=java.math.BigDecimal(widthMicrons).movePointLeft(3).stripTrailingZeros().toPlainString();val heightMm get()=java.math.BigDecimal(heightMicrons).movePointLeft(3).stripTrailingZeros().toPlainString();val widthDots get()=(widthMicrons*203.0/25_400).roundToInt();val heightDots get()=(heightMicrons*203.0/25_400).roundToInt();val token get()="${widthMm}x${heightMm}mm"
 companion object{val DEFAULT=PrinterMedia(25_400,25_400)
  /**
   * inch multiplies by 25 400, so "2" gives 50 800 microns.
   */
  fun fromDimensions(width:String,height:String,unit:String):PrinterMedia{val multiplier=when(unit){"inch"->java.math.BigDecimal("25400");"mm"->java.math.BigDecimal("1000");else->throw IllegalStateException("Use inch or mm template dimensions")}
   // intValueExact throws on fractional microns or overflow, reported as IllegalArgumentException.
   fun microns(value:String)=try{java.math.BigDecimal(value).multiply(multiplier).intValueExact()}catch(e:Exception){throw IllegalArgumentException("Media dimensions must be exact thousandths of a millimetre")}
   return PrinterMedia(microns(width),microns(height))}
  /**
   * Accepts up to three digits and three decimals per side, with case-insensitive x and mm, such
   * as "50.8x25mm".
   */
  fun parse(token:String):PrinterMedia{val match=Regex("^([0-9]{1,3}(?:\\.[0-9]{1,3})?)[xX]([0-9]{1,3}(?:\\.[0-9]{1,3})?)[mM]{2}$").matchEntire(token)?:throw IllegalStateException("Unsupported media size in printer QR");return fromDimensions(match.groupValues[1],match.groupValues[2],"mm")}}
}
