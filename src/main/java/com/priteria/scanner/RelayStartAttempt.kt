/*
 * Runs start only in the foreground, turning IllegalStateException or SecurityException into
 * REJECTED; other exceptions propagate.
 */
package com.priteria.scanner

object RelayStartAttempt {
    enum class Result { WAIT_FOR_FOREGROUND, STARTED, REJECTED }

    fun run(foreground: Boolean, start: () -> Unit): Result {
        if (!foreground) return Result.WAIT_FOR_FOREGROUND
        return try { start(); Result.STARTED }
        catch (_: IllegalStateException) { Result.REJECTED }
        catch (_: SecurityException) { Result.REJECTED }
    }
}
