/*
 * Runs printer commands in order, aborting at the first negative result.
 */
package com.priteria.scanner

object PrintTransfer {
    fun send(commands: List<() -> Int>) {
        commands.forEach { if (it() < 0) throw IllegalStateException("Printer transmission interrupted. Check Printer before reprinting.") }
    }
}
