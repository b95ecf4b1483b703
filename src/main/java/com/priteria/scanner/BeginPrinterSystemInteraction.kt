/*
 * Wraps the activity's printer-interaction start as a function returning an AutoCloseable.
 */
package com.priteria.scanner

class BeginPrinterSystemInteraction(
    private val activity: MainActivity,
) : () -> AutoCloseable {
    override fun invoke(): AutoCloseable = activity.beginPrinterSystemInteraction()
}
