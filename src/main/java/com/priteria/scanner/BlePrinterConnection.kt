/*
 * Runs one BLE GATT session on a blocking thread while Android delivers callbacks on another.
 * connect() starts the link and waits on latches that the callbacks release once the write
 * characteristic is found and the MTU settles. send() then pushes the job through
 * BlePrintTransfer, waiting for each write acknowledgement before the next chunk goes out. fail()
 * stores the first error and releases every latch, so any blocked wait wakes and reports it.
 * connect must succeed before send; an exception in either closes the session, and a closed
 * instance refuses to connect again.
 */
package com.priteria.scanner

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min

/** Owns one GATT session from service discovery through a fully acknowledged print. */
class BlePrinterConnection(
    private val context: Context,
    private val device: BluetoothDevice,
    val profile: BlePrinterProfile,
) : AutoCloseable {
    /**
     * Set only by close; once true, every callback except onMtuChanged ignores later events.
     */
    @Volatile private var closed = false
    @Volatile private var connected = false
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var writer: BluetoothGattCharacteristic? = null
    /**
     * Keeps only the first error message, because fail sets it with compareAndSet.
     */
    private val failure = AtomicReference<String?>()
    private val ready = CountDownLatch(1)
    private val mtuReady = CountDownLatch(1)
    /**
     * Holds the latch of the write in flight, so both onCharacteristicWrite and fail can release
     * the waiting sender.
     */
    private val awaiting = AtomicReference<CountDownLatch?>()
    private val writeStatus = AtomicReference<Int?>()
    /**
     * Starts at the BLE default of 23 and is replaced only by a successful negotiation of at least
     * 23.
     */
    @Volatile private var mtu = 23

    val isReady: Boolean get() = !closed && connected && failure.get() == null && writer != null && gatt != null

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            if (closed) return
            // A successful change to a state that is neither connected nor disconnected does
            // nothing; an error status or a disconnect always fails.
            connected = status == BluetoothGatt.GATT_SUCCESS &&
                state == BluetoothProfile.STATE_CONNECTED
            if (connected) {
                if (!g.discoverServices()) fail("BLE service discovery could not start")
            } else if (status != BluetoothGatt.GATT_SUCCESS ||
                state == BluetoothProfile.STATE_DISCONNECTED
            ) {
                fail("BLE printer disconnected ($status)")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (closed) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("BLE service discovery failed ($status)")
                return
            }
            val characteristic = g.getService(profile.service)?.getCharacteristic(profile.writer)
            // Only a characteristic with acknowledged write support is accepted, since send waits
            // for a write callback on every chunk.
            if (characteristic != null &&
                (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            ) {
                writer = characteristic
                ready.countDown()
            } else fail("This printer does not expose the supported acknowledged BLE print service")
        }

        override fun onMtuChanged(g: BluetoothGatt, negotiated: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && negotiated >= 23) mtu = negotiated
            // Counts down whatever the status, so connect stops waiting even when the MTU is
            // unchanged.
            mtuReady.countDown()
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // Callbacks for other characteristics are dropped so they cannot complete the current
            // chunk.
            if (closed || c.uuid != profile.writer) return
            writeStatus.set(status)
            awaiting.get()?.countDown()
        }
    }

    /**
     * Releasing all latches wakes every waiting call, and each then rethrows the stored message.
     */
    private fun fail(message: String) {
        failure.compareAndSet(null, message)
        ready.countDown()
        mtuReady.countDown()
        awaiting.get()?.countDown()
    }

    @SuppressLint("MissingPermission")
    fun connect(timeoutSeconds: Long = 15, negotiateMtu: Boolean = true) {
        check(!closed) { "BLE connection closed" }
        try {
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                ?: error("BLE connection could not start")
            // The latch opens on discovery success or on failure, so the failure check follows.
            check(ready.await(timeoutSeconds, TimeUnit.SECONDS)) {
                "BLE printer connection timed out. Check printer power and distance"
            }
            failure.get()?.let(::error)
            check(writer != null) { "Unsupported BLE printer" }
            val active = checkNotNull(gatt) { "BLE connection closed" }
            if (
                negotiateMtu &&
                active.requestMtu(185)
            ) {
                // The result of this wait is ignored; if it times out, mtu stays at 23.
                mtuReady.await(2, TimeUnit.SECONDS)
            }
            failure.get()?.let(::error)
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    @SuppressLint("MissingPermission")
    fun send(bytes: ByteArray) {
        // Larger jobs get a longer overall deadline, clamped to 60..600 seconds.
        val timeoutSeconds = if (bytes.size <= 6000) 60L else
            max(60L, min(600L, 30L + (bytes.size + 19L) / 20L * 200L / 1000L))
        // For 10,000 bytes: (10,000 + 19) / 20 = 500 chunks, × 200 / 1000 = 100, + 30 = 130
        // seconds.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        val started = SystemClock.elapsedRealtime()
        // The priority request is best effort, and finally restores the balanced setting.
        runCatching {
            gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        }
        try {
            // BlePrintTransfer caps chunks at 20 bytes, so with mtu of at least 23 every chunk but
            // the last is 20 bytes.
            BlePrintTransfer.send(bytes, mtu) { chunk ->
            check(!closed) { "BLE connection closed" }
            failure.get()?.let(::error)
            val active = checkNotNull(gatt) { "BLE connection closed" }
            val target = checkNotNull(writer) { "BLE printer service unavailable" }
            val wait = CountDownLatch(1)
            // The status is cleared and the latch installed before the write, so a fast callback
            // cannot be lost or read stale.
            writeStatus.set(null)
            awaiting.set(wait)
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                active.writeCharacteristic(
                    target,
                    chunk,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                ) == BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                target.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION") target.value = chunk
                @Suppress("DEPRECATION") active.writeCharacteristic(target)
            }
            check(accepted) { "BLE write was rejected; check physical output before reprinting" }
            val remaining = deadline - System.nanoTime()
            // Each acknowledgement gets at most 3 seconds and never more than what is left of the
            // job deadline.
            check(remaining > 0 && wait.await(
                minOf(remaining, TimeUnit.SECONDS.toNanos(3)),
                TimeUnit.NANOSECONDS,
            )) {
                "BLE write acknowledgement timed out; check physical output before reprinting"
            }
            failure.get()?.let(::error)
            // An acknowledgement that carries an error status still stops the job.
            check(writeStatus.get() == BluetoothGatt.GATT_SUCCESS) {
                "BLE write failed (${writeStatus.get()}); check physical output before reprinting"
            }
            // Clears the slot only if it still holds this chunk's latch.
            awaiting.compareAndSet(wait, null)
        }
            Log.i(
                "ReceivingBlePrint",
                "Acknowledged bytes=${bytes.size} elapsedMs=${SystemClock.elapsedRealtime() - started}",
            )
        } catch (error: Exception) {
            // After any failure the session is closed, so a new connection is needed before
            // reprinting.
            close()
            throw error
        } finally {
            runCatching {
                gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun close() {
        // closed is set first so callbacks caused by the disconnect below are ignored, and fail
        // then wakes any blocked caller.
        closed = true
        connected = false
        fail("BLE connection closed")
        // gatt and writer are cleared before disconnecting, so concurrent send steps see null and
        // stop.
        val active = gatt
        gatt = null
        writer = null
        runCatching { active?.disconnect() }
        runCatching { active?.close() }
    }
}
