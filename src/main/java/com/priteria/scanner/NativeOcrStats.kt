/*
 * Counts native OCR attempts by path and rotation, plus accepted reads by path, for diagnostics.
 * Every method takes the same lock, so calls from different threads are serialized. reset starts a
 * session clock, and recordAttempt and recordAccepted feed the counters. shouldPublish throttles
 * reporting, and snapshot turns the counters into JSON.
 */
package com.priteria.scanner

import android.os.SystemClock
import org.json.JSONObject

/** Local native-scan counters. */
internal class NativeOcrStats {
    private val lock = Any()
    private var startedAt = 0L
    private var lastPublishedAt = 0L
    private var fullFrameAttempts = 0
    private var moderateCropAttempts = 0
    private var strongCropAttempts = 0
    private val attemptsByRotation = mutableMapOf<Int, Int>()
    private var acceptedReads = 0
    private val acceptedByPath = mutableMapOf<String, Int>()
    /**
     * firstAcceptedPath and firstAcceptedMs hold only the first accepted read since reset, with
     * the time measured from startedAt.
     */
    private var firstAcceptedPath: String? = null
    private var firstAcceptedMs: Long? = null

    fun reset(nowMs: Long = SystemClock.elapsedRealtime()) {
        synchronized(lock) {
            startedAt = nowMs
            lastPublishedAt = 0L
            fullFrameAttempts = 0
            moderateCropAttempts = 0
            strongCropAttempts = 0
            attemptsByRotation.clear()
            acceptedReads = 0
            acceptedByPath.clear()
            firstAcceptedPath = null
            firstAcceptedMs = null
        }
    }

    fun recordAttempt(attempt: NativeOcrScanPlan.Attempt) = synchronized(lock) {
        // Starts the clock lazily when no session start is set, so elapsed times then run from the
        // first attempt.
        if (startedAt == 0L) startedAt = SystemClock.elapsedRealtime()
        // Non-enhanced attempts count as full frames and are not tallied by rotation; only
        // enhanced crops are bucketed by degrees.
        if (!attempt.enhanced) {
            fullFrameAttempts++
        } else {
            if (attempt.strong) strongCropAttempts++ else moderateCropAttempts++
            attemptsByRotation[attempt.degrees] =
                (attemptsByRotation[attempt.degrees] ?: 0) + 1
        }
    }

    fun recordAccepted(
        attempt: NativeOcrScanPlan.Attempt,
        nowMs: Long = SystemClock.elapsedRealtime()
    ) = synchronized(lock) {
        val path = path(attempt)
        acceptedReads++
        acceptedByPath[path] = (acceptedByPath[path] ?: 0) + 1
        if (firstAcceptedPath == null) {
            firstAcceptedPath = path
            // Clamping to zero covers a nowMs earlier than startedAt.
            firstAcceptedMs = (nowMs - startedAt).coerceAtLeast(0)
        }
    }

    fun shouldPublish(nowMs: Long = SystemClock.elapsedRealtime(), force: Boolean = false): Boolean =
        synchronized(lock) {
            // Allows at most one publish per second unless forced, and forcing also restarts the
            // window. Example: after a publish at 5000, a call at 5600 returns false and one at
            // 6000 returns true.
            if (force || nowMs - lastPublishedAt >= 1_000) {
                lastPublishedAt = nowMs
                true
            } else false
        }

    fun snapshot(nowMs: Long = SystemClock.elapsedRealtime()): JSONObject = synchronized(lock) {
        JSONObject().apply {
            put("elapsedMs", (nowMs - startedAt).coerceAtLeast(0))
            put("fullFrameAttempts", fullFrameAttempts)
            put("moderateCropAttempts", moderateCropAttempts)
            put("strongCropAttempts", strongCropAttempts)
            put("rotationAttempts", JSONObject().apply {
                // The four angles always appear, zero-filled, and any other recorded degree value
                // is left out of the snapshot.
                listOf(0, 90, 180, 270).forEach {
                    put(it.toString(), attemptsByRotation[it] ?: 0)
                }
            })
            put("acceptedReads", acceptedReads)
            put("acceptedByPath", JSONObject().apply {
                acceptedByPath.forEach { (key, value) -> put(key, value) }
            })
            put("firstAcceptedPath", firstAcceptedPath ?: JSONObject.NULL)
            put("firstAcceptedMs", firstAcceptedMs ?: JSONObject.NULL)
        }
    }

    /**
     * Builds the key used in acceptedByPath; an enhanced strong attempt at 90 degrees gives
     * "crop90Strong".
     */
    private fun path(attempt: NativeOcrScanPlan.Attempt): String = if (!attempt.enhanced) {
        "fullFrame"
    } else if (attempt.strong) {
        "crop${attempt.degrees}Strong"
    } else {
        "crop${attempt.degrees}Moderate"
    }
}
