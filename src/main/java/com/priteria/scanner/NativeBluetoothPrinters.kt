/*
 * Bridges a web page's label-printing requests to Bluetooth printers, using BLE profile
 * connections or a classic RFCOMM socket driven through HPRTPrinterHelper. attach registers a
 * message listener that checks origins and authorizes print operations by page context. It obtains
 * runtime permission where needed and hands each request to a single worker thread, where execute
 * dispatches by op and reply posts the outcome back into the page on the main thread.
 * Receiving-label and printer-sticker jobs are persisted in SharedPreferences as states (prepared,
 * sending, sent, failed, uncertain), so an interrupted send is later reported as uncertain rather
 * than silently repeated. The connection fields ble, socket and connectedAddress are shared by
 * connect, transmit, discovery and closeConnection, while close raises the closed flag that
 * request paths and scan callbacks check. showSettings opens a dialog that reuses the same
 * discovery and sticker-printing paths.
 */
package com.priteria.scanner

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText

import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

import tspl.HPRTPrinterHelper

/**
 * backend is read again at several points and compared by origin, so a backend change while a
 * request waits makes it fail or drop its reply. Each handle returned by beginSystemInteraction is
 * closed on every exit path of the code that opened it.
 */
internal class NativeBluetoothPrinters(
    private val activity: Activity,
    private val backend: () -> String,
    private val beginSystemInteraction: () -> AutoCloseable,
) {
    /**
     * Keys used here: "action:<origin>" for the current receiving job,
     * "history:<origin>:<requestId>", "sticker:<origin>:<id>", "lastSticker:<origin>", plus
     * "selected", "selectedQr" and "gap". Writes use commit() and are wrapped in check, so a
     * failed write raises instead of continuing.
     */
    private val prefs = activity.getSharedPreferences("bluetooth-receiving-v1", Context.MODE_PRIVATE)
    /**
     * One thread runs every bridge request and dialog operation in turn, so two jobs never race
     * over the shared connection fields.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Results that touch the WebView or dialog views are posted through this handler onto the main
     * thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val discoveries = PrinterDiscoveryCatalog()
    /**
     * Advertised names by address, filled during scans, so connect can still pick a profile when
     * device.name is null.
     */
    private val bleNames = ConcurrentHashMap<String, String>()

    @Volatile private var socket: BluetoothSocket? = null
    private var receiver: BroadcastReceiver? = null
    private var discoveryFinished: (() -> Unit)? = null
    @Volatile private var closed = false
    /**
     * A non-null continuation marks a permission request in flight; permissionsResult runs it or
     * permissionDenied and then clears all three fields.
     */
    private var permissionContinuation: (() -> Unit)? = null
    private var permissionDenied: (() -> Unit)? = null
    private var permissionInteraction: AutoCloseable? = null
    private var connectedAddress: String? = null
    @Volatile private var ble: BlePrinterConnection? = null
    @Volatile private var bleScan: ScanCallback? = null

    /**
     * Null when the device offers no Bluetooth manager or adapter; requireBluetooth turns that
     * into an error.
     */
    private fun adapter(): BluetoothAdapter? {
        val manager = activity.getSystemService(BluetoothManager::class.java)
        return manager?.adapter
    }

    /**
     * From API 31 scanning and connecting need the two runtime Bluetooth permissions; older
     * releases only need fine location for BLE scans.
     */
    private fun permissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Every listed permission must be granted, so a partial grant counts as missing.
     */
    private fun hasPermission(): Boolean = permissions().all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs action at once when permission is held. Otherwise it starts one system request and
     * parks action and denied until permissionsResult. A caller arriving while a request is
     * pending gets denied immediately, because only one continuation is held.
     */
    private fun withPermission(denied: () -> Unit, action: () -> Unit) {
        if (hasPermission()) {
            action()
        } else if (permissionContinuation != null) {
            denied()
        } else {
            permissionContinuation = action
            permissionDenied = denied
            permissionInteraction = beginSystemInteraction()
            try {
                activity.requestPermissions(permissions(), PERMISSION_REQUEST)
            } catch (error: Exception) {
                permissionInteraction?.close()
                permissionInteraction = null
                permissionContinuation = null
                permissionDenied = null
                denied()
            }
        }
    }

    /**
     * Takes and clears the pending pair before invoking either, so a continuation that needs
     * permission again starts a fresh request. It re-checks hasPermission instead of reading grant
     * results, and does nothing when no request was pending.
     */
    fun permissionsResult() {
        val granted = permissionContinuation
        val rejected = permissionDenied
        permissionContinuation = null
        permissionDenied = null
        permissionInteraction?.close()
        permissionInteraction = null
        if (hasPermission()) granted?.invoke() else rejected?.invoke()
    }

    /**
     * One current receiving job per backend origin; a new prepare for another request id
     * overwrites this slot.
     */
    private fun actionKey(origin: String) = "action:$origin"

    /**
     * Returns null when nothing is stored; a stored string that is not valid JSON makes the
     * JSONObject constructor throw.
     */
    private fun action(origin: String): JSONObject? =
        prefs.getString(actionKey(origin), null)?.let(::JSONObject)

    /**
     * Both the current slot and the per-request history entry are written in one commit. The
     * history key needs a "requestId" field in value, so getString throws before anything is
     * written if it is missing.
     */
    private fun save(origin: String, value: JSONObject) {
        check(
            prefs.edit()
                .putString(actionKey(origin), value.toString())
                .putString("history:$origin:${value.getString("requestId")}", value.toString())
                .commit(),
        ) { "Could not save print recovery state" }
    }

    /**
     * A job still marked "sending" did not reach "sent", so the label may or may not have printed.
     * It is stored as "uncertain", and maySend then decides whether it may be resent. The reply is
     * {"action": state} with JSON null when there is no job.
     */
    private fun recover(origin: String): JSONObject {
        val state = action(origin)
        if (state?.optString("state") == "sending") {
            state.put("state", "uncertain")
            save(origin, state)
        }
        return JSONObject().put("action", state ?: JSONObject.NULL)
    }

    /**
     * The checks run in this order, so a missing permission is reported before a missing or
     * switched-off adapter.
     */
    private fun requireBluetooth(): BluetoothAdapter {
        check(hasPermission()) { "Bluetooth permission is required" }
        val bluetooth = adapter() ?: error("Bluetooth is unavailable")
        check(bluetooth.isEnabled) { "Turn On Bluetooth, then retry" }
        return bluetooth
    }

    /**
     * fresh forces a reconnect even to the current address, and classic selects the RFCOMM path.
     * With fresh false and the same address, a ready BLE link is kept, and on the classic path a
     * connected socket is kept too. Example: prepare with a prefixed QR passes fresh=true and
     * always reconnects, while the following print passes fresh=false and reuses that socket.
     */
    private fun connect(address: String, fresh: Boolean = false, classic: Boolean = false) {
        check(!closed) { "Printer session closed" }
        val bluetooth = requireBluetooth()
        // An ongoing classic discovery slows connection attempts, so it is stopped first.
        bluetooth.cancelDiscovery()
        if (!fresh && connectedAddress == address) {
            if (ble?.isReady == true) return
            if (classic && socket?.isConnected == true) return
        }
        // Both transports are torn down before a new connection. Close failures are swallowed so a
        // dead link cannot block the new one.
        ble?.close()
        ble = null
        runCatching { HPRTPrinterHelper.PortClose() }
        runCatching { socket?.close() }
        connectedAddress = null
        var device = bluetooth.getRemoteDevice(address)
        if (!classic) {
            // An unknown type or missing name means the stack has not seen the device yet. A
            // targeted scan returns a usable device and caches its advertised name.
            if (device.type == BluetoothDevice.DEVICE_TYPE_UNKNOWN || device.name == null) {
                device = resolveBleAddress(address)
            }
            check(
                device.type == BluetoothDevice.DEVICE_TYPE_LE ||
                    device.type == BluetoothDevice.DEVICE_TYPE_DUAL,
            ) { "Scan a supported BLE printer MAC; this address is not a BLE interface" }
            // The profile is chosen from the name: device name, then the scan-cached name, then an
            // empty string. No matching candidate is an error.
            val name = device.name ?: bleNames[address] ?: ""
            val profile = BlePrinterProfiles.candidate(name)
                ?: error("This printer model is not supported yet")
            val connection = BlePrinterConnection(activity, device, profile)
            ble = connection
            // If connect throws, the connection is closed and ble cleared so a half-open link is
            // never reused; the interaction handle closes either way.
            val interaction = beginSystemInteraction()
            try { connection.connect() } catch (error: Exception) {
                connection.close()
                ble = null
                throw error
            } finally {
                interaction.close()
            }
            connectedAddress = address
            // The address is remembered only after a successful connection.
            check(prefs.edit().putString("selected", address).commit()) { "Could not remember printer" }
            return
        }
        val next = bluetooth.getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        socket = next
        // Watchdog on the deadlines thread: closing the socket after 30 s makes a stalled blocking
        // connect() throw. It is cancelled in finally on both success and failure.
        val timeout = deadlines.schedule({ runCatching { next.close() } }, 30, TimeUnit.SECONDS)
        val interaction = beginSystemInteraction()
        try {
            next.connect()
            check(next.isConnected) { "SP320 is disconnected" }
            HPRTPrinterHelper.initWithSocket(next)
        } catch (error: Exception) {
            runCatching { next.close() }
            socket = null
            // The original exception is kept as the cause behind a user-facing message.
            throw IllegalStateException("Could not connect to SP320. Check power and pairing, then retry.", error)
        } finally {
            timeout.cancel(false)
            interaction.close()
        }
        connectedAddress = address
        check(prefs.edit().putString("selected", address).commit()) { "Could not remember printer" }
    }

    /**
     * Runs a low-latency scan filtered to this address and blocks until the first matching result
     * or a scan failure, for at most 8 s. The scan is stopped in finally. It returns the device or
     * throws when nothing arrived, whether by timeout or failure. The scan record's name is
     * preferred over device.name when caching.
     */
    private fun resolveBleAddress(address: String): BluetoothDevice {
        val scanner = requireBluetooth().bluetoothLeScanner
            ?: error("BLE discovery is unavailable")
        val found = AtomicReference<BluetoothDevice?>()
        val latch = CountDownLatch(1)
        val callback = object : ScanCallback() {
            override fun onScanResult(type: Int, result: ScanResult) {
                if (result.device.address == address) {
                    result.scanRecord?.deviceName?.let { bleNames[address] = it }
                        ?: result.device.name?.let { bleNames[address] = it }
                    found.set(result.device)
                    latch.countDown()
                }
            }

            override fun onScanFailed(errorCode: Int) {
                latch.countDown()
            }
        }
        // bleScan is published so stopDiscovery can stop this scan from the main thread. It is
        // cleared only if another scan has not replaced it.
        bleScan = callback
        try {
            scanner.startScan(
                listOf(ScanFilter.Builder().setDeviceAddress(address).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
            // The await result is ignored; after a timeout found is still null, which the return
            // line turns into an error.
            latch.await(8, TimeUnit.SECONDS)
        } finally {
            runCatching { scanner.stopScan(callback) }
            if (bleScan === callback) bleScan = null
        }
        return found.get() ?: error("This BLE printer is unavailable. Check power and distance")
    }

    /**
     * A separate scheduler runs the socket watchdogs, because the worker thread is itself blocked
     * in the I/O being timed.
     */
    private val deadlines = Executors.newSingleThreadScheduledExecutor()

    /**
     * BLE path: the bitmap is read into ARGB pixels and turned into a compact TSPL job using the
     * stored gap. Classic path: HPRTPrinterHelper commands are sent over the socket. Both paths
     * recycle the bitmap, so callers must not use it afterwards.
     */
    private fun transmit(bitmap: Bitmap, media: PrinterMedia = PrinterMedia.DEFAULT) {
        val directConnection = ble
        if (directConnection != null) {
            try {
                // One int per pixel; for example a 400×200 bitmap needs 80,000 entries, read row
                // by row with a stride equal to the width.
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                // The gap is stored as a string with a default of "2" and parsed here;
                // printPrinterQr only stores values between 0.5 and 5.
                val tspl = TsplBitmapJob.buildCompact(
                    bitmap.width,
                    bitmap.height,
                    pixels,
                    prefs.getString("gap", "2")!!.toDouble(),
                    media,
                )
                directConnection.send(tspl)
            } finally {
                bitmap.recycle()
            }
            return
        }
        // Without a BLE link the classic socket must exist; otherwise nothing can be sent.
        val current = socket ?: error("Printer is disconnected")
        // Closing the socket after 30 s aborts a stalled write; the watchdog is cancelled in
        // finally.
        val deadline = deadlines.schedule({ runCatching { current.close() } }, 30, TimeUnit.SECONDS)
        try {
            HPRTPrinterHelper.isLog = false
            HPRTPrinterHelper.isWriteLog = false
            // The lambdas are passed in command order: area size, gap, direction and reference set
            // up the page, CLS clears the buffer, the image is drawn, and Print emits one copy.
            PrintTransfer.send(
                listOf(
                    { HPRTPrinterHelper.printAreaSize(media.widthMm, media.heightMm) },
                    { HPRTPrinterHelper.Gap(prefs.getString("gap", "2")!!, "0") },
                    { HPRTPrinterHelper.Direction("1") },
                    { HPRTPrinterHelper.Reference("0", "0") },
                    { HPRTPrinterHelper.CLS() },
                    { HPRTPrinterHelper.printImage("0", "0", bitmap, true, false, 1) },
                    { HPRTPrinterHelper.Print("1", "1") },
                ),
            )
        } finally {
            deadline.cancel(false)
            bitmap.recycle()
        }
    }

    /**
     * The "CombustionPrinter" listener is injected only for the backend origin. Nothing is
     * registered when the backend URL yields no origin or the WebView lacks message listeners.
     */
    fun attach(web: WebView) {
        val backendOrigin = ReceivingPrinterProtocol.origin(backend()) ?: return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            web,
            "CombustionPrinter",
            setOf(backendOrigin),
        ) { _: WebView, message, sourceUri, isMainFrame, _ ->
            if (!isMainFrame || ReceivingPrinterProtocol.origin(sourceUri.toString()) != backendOrigin) return@addWebMessageListener
            if (ReceivingPrinterProtocol.origin(web.url.orEmpty()) != backendOrigin) return@addWebMessageListener
            // Payloads over 65536 characters or that are not a JSON object are dropped silently,
            // since there is no trusted id to answer.
            val request = runCatching {
                val data = message.data.orEmpty()
                require(data.length <= 65536)
                JSONObject(data)
            }.getOrNull() ?: return@addWebMessageListener
            val id = request.optString("id")
            // Requests whose id fails validation are also dropped without a reply.
            runCatching { ReceivingPrinterProtocol.requestId(id) }.onFailure { return@addWebMessageListener }
            val currentPage = web.url.orEmpty()
            // Prepare is authorized on a receiving page context, or for a "reprint" of an existing
            // record; print accepts either case. Example: context "receiving" off the receiving
            // page with an existing record fails prepare but passes print.
            if (request.optString("op") in listOf("prepare", "print")) {
                val pageContext = ReceivingPrinterProtocol.receivingContext(currentPage, request.optString("context"))
                val existing = request.optString("context") in listOf("receiving", "reprint") &&
                    ReceivingPrinterProtocol.existingReceivingContext(currentPage, request.optLong("receivingId"))
                val authorized = if (request.optString("op") == "prepare") {
                    pageContext || request.optString("context") == "reprint" && existing
                } else {
                    pageContext || existing
                }
                if (!authorized) {
                    reply(id, web, backendOrigin, false, error = "Open Receiving Scan to print a receiving label")
                    return@addWebMessageListener
                }
            }
            // Success and failure both reply with the same id, so the page can match the event to
            // its request.
            val run = {
                worker.execute {
                    try {
                        val result = execute(backendOrigin, request)
                        reply(id, web, backendOrigin, true, result)
                    } catch (error: Exception) {
                        reply(id, web, backendOrigin, false, error = error.message ?: "Bluetooth printing failed")
                    }
                }
            }
            // Ops that scan, connect or print need permission first. The rest, including unknown
            // ops that execute rejects, run without a permission check.
            if (request.optString("op") in listOf("prepare", "print", "discoverPrinters", "printPrinterQr")) {
                withPermission({ reply(id, web, backendOrigin, false, error = "Bluetooth permission is required") }, run)
            } else {
                run()
            }
        }
    }

    /**
     * Builds {id, ok, result?, error?}. On the main thread it re-checks that the session is open
     * and that both the page and the configured backend still have this origin before dispatching
     * a 'combustion-printer' CustomEvent. detail is inserted into the script as a JSON object
     * literal.
     */
    private fun reply(
        id: String,
        web: WebView,
        backendOrigin: String,
        ok: Boolean,
        result: JSONObject? = null,
        error: String? = null,
    ) {
        val detail = JSONObject().put("id", id).put("ok", ok)
        if (result != null) detail.put("result", result)
        if (error != null) detail.put("error", error)
        ui.post {
            if (closed || ReceivingPrinterProtocol.origin(web.url.orEmpty()) != backendOrigin) return@post
            if (ReceivingPrinterProtocol.origin(backend()) != backendOrigin) return@post
            web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('combustion-printer',{detail:$detail}));",
                null,
            )
        }
    }

    /**
     * Runs on the worker, possibly long after the message arrived, so the closed flag and backend
     * origin are checked again before dispatching by op.
     */
    private fun execute(backendOrigin: String, request: JSONObject): JSONObject {
        check(!closed) { "Printer session closed" }
        check(ReceivingPrinterProtocol.origin(backend()) == backendOrigin) { "Backend changed" }
        return when (request.getString("op")) {
            "capabilities" -> JSONObject()
                .put("supported", adapter() != null)
                .put("model", "BLE profiles")
                .put("version", 5)
                .put("ble", true)
                .put("media", true)
                .put("dpi", 203)
                .put("minWidthMm", 25)
                .put("maxWidthMm", 72)
                .put("minHeightMm", 25)
                .put("maxHeightMm", 300)
                .put("templates", true)
                .put("discovery", true)
                .put("gapMm", prefs.getString("gap", "2"))
                .put(
                    "printerQr",
                    prefs.getString("selectedQr", null)
                        ?: prefs.getString("selected", null)
                            ?.let { ReceivingPrinterProtocol.qr(it) }
                        ?: JSONObject.NULL,
                )
            "discoverPrinters" -> discoverPrinters(backendOrigin)
            "printerQrStatus" -> {
                // Same sending-to-uncertain downgrade as recover, but for a printer-sticker job
                // addressed by its request id.
                val id = ReceivingPrinterProtocol.requestId(request.getString("requestId"))
                val key = "sticker:$backendOrigin:$id"
                val state = prefs.getString(key, null)?.let(::JSONObject)
                if (state?.optString("state") == "sending") {
                    state.put("state", "uncertain")
                    check(prefs.edit().putString(key, state.toString()).commit()) {
                        "Could not save printer sticker recovery"
                    }
                }
                JSONObject().put("action", state ?: JSONObject.NULL)
            }
            "printPrinterQr" -> printPrinterQr(backendOrigin, request)
            "prepare" -> {
                // Label media must match the printer QR: templates via requireMedia, legacy labels
                // only on default media. A printer QR starting with PREFIX is accepted only for a
                // request id already in history or in the current slot.
                val id = ReceivingPrinterProtocol.requestId(request.getString("requestId"))
                val printerQr = request.getString("printerQr")
                val selection = ReceivingPrinterProtocol.selection(printerQr)
                val selected = selection.address
                if (request.has("labelData")) {
                    ReceivingTemplatePlan.requireMedia(request.getString("labelData"), printerQr)
                } else {
                    require(selection.media == PrinterMedia.DEFAULT) {
                        "Select a receiving template matching the printer media before printing"
                    }
                }
                val current = action(backendOrigin)
                val historical = prefs.getString("history:$backendOrigin:$id", null)?.let(::JSONObject)
                check(
                    !printerQr.startsWith(ReceivingPrinterProtocol.PREFIX) ||
                        historical != null ||
                        current?.optString("requestId") == id,
                ) { "Print a new MAC-only printer sticker in Settings" }
                // An earlier record of this request id must still allow sending.
                if (historical != null) {
                    check(ReceivingPrinterProtocol.maySend(historical.optString("state"))) {
                        "Check Printer before reprinting"
                    }
                }
                // Same id: it must target the same printer QR and be in a sendable state. A
                // different id needs the previous job absent, sent, or replace=true. Example:
                // current {requestId A, failed} with prepare B and no replace is rejected; with
                // replace it overwrites the slot, and A stays in history.
                if (current?.optString("requestId") == id) {
                    check(current.optString("printerQr") == printerQr) {
                        "Print request belongs to another printer"
                    }
                    check(ReceivingPrinterProtocol.maySend(current.optString("state"))) {
                        "Check Printer before reprinting"
                    }
                } else {
                    check(
                        current == null ||
                            current.optString("state") == "sent" ||
                            request.optBoolean("replace"),
                    ) { "Resolve the previous label before starting another" }
                }
                // Computed before connect and used only for the connectionReused flag. Prefixed
                // QRs always reconnect, so they never count as reused.
                val alreadyConnected = !printerQr.startsWith(ReceivingPrinterProtocol.PREFIX) &&
                    connectedAddress == selected &&
                    ble?.isReady == true
                val classic = printerQr.startsWith(ReceivingPrinterProtocol.PREFIX)
                connect(selected, fresh = classic, classic = classic)
                // For the same id the stored object is reused, keeping receivingId, fingerprint
                // and timestamp; otherwise a new job starts. Either way it goes back to
                // "prepared".
                val state = if (current?.optString("requestId") == id) current else JSONObject()
                    .put("requestId", id)
                    .put("printerQr", printerQr)
                state.put("state", "prepared")
                save(backendOrigin, state)
                // selectedQr feeds capabilities and the dialog's default stock size.
                check(prefs.edit().putString("selectedQr", printerQr).commit()) {
                    "Could not remember printer media"
                }
                JSONObject().put("connected", true).put("connectionReused", alreadyConnected)
                    .put("action", state)
            }
            "print" -> {
                // The barcode sent by the page must equal the one derived from receivingId, and a
                // prepared job for this request id must exist.
                val id = ReceivingPrinterProtocol.requestId(request.getString("requestId"))
                val recordId = request.getLong("receivingId")
                val code = ReceivingPrinterProtocol.code(recordId)
                require(request.getString("code") == code) { "Receiving barcode mismatch" }
                val initials = ReceivingPrinterProtocol.initials(request.getString("initials"))
                val state = action(backendOrigin)
                    ?: error("Connect to the printer first")
                check(state.getString("requestId") == id) { "Print request mismatch" }
                // Once receivingId is stored the payload is fixed: a retry must carry the same
                // record id and initials.
                check(
                    !state.has("receivingId") ||
                        state.getLong("receivingId") == recordId &&
                        state.getString("initials") == initials,
                ) { "Print payload changed" }
                // Media comes from the stored printer QR, not from the request.
                val stock = ReceivingPrinterProtocol.selection(state.getString("printerQr")).media
                if (request.has("labelData")) {
                    ReceivingTemplatePlan.requireMedia(
                        request.getString("labelData"),
                        state.getString("printerQr"),
                    )
                } else {
                    require(stock == PrinterMedia.DEFAULT) {
                        "Select a receiving template matching the printer media before printing"
                    }
                }
                // The fingerprint binds template id, label data, code, initials and timestamp, or
                // is "legacy" without a template. A stored fingerprint must match, so retries
                // print the same label.
                val template = request.takeIf { it.has("labelData") }?.let {
                    ReceivingTemplatePlan.parse(
                        it.getString("labelData"),
                        code,
                        initials,
                        it.getString("timestamp"),
                    )
                }
                val fingerprint = request.takeIf { it.has("labelData") }?.let {
                    ReceivingTemplatePlan.fingerprint(
                        it.getLong("templateId"),
                        it.getString("labelData"),
                        code,
                        initials,
                        it.getString("timestamp"),
                    )
                } ?: "legacy"
                if (state.has("fingerprint")) {
                    check(state.getString("fingerprint") == fingerprint) { "Print template changed" }
                }
                state.put("fingerprint", fingerprint)
                // An already sent job returns "sent" without printing again, which makes a
                // repeated print idempotent.
                if (state.optString("state") == "sent") {
                    return JSONObject().put("state", "sent").put("action", state)
                }
                check(ReceivingPrinterProtocol.maySend(state.optString("state"))) {
                    "Check Printer before reprinting"
                }
                // These fields are recorded before connecting, so a failed attempt still saves
                // them.
                state.put("receivingId", recordId).put("code", code).put("initials", initials)
                try {
                    val address = ReceivingPrinterProtocol.address(state.getString("printerQr"))
                    // fresh stays false, so the link opened by prepare is reused when still live.
                    connect(address, classic = state.getString("printerQr").startsWith(ReceivingPrinterProtocol.PREFIX))
                    // The timestamp is set once and kept across retries, so the legacy renderer
                    // draws the same time each attempt.
                    if (!state.has("timestamp")) {
                        state.put("timestamp", System.currentTimeMillis())
                    }
                    val bitmap = template?.let(ReceivingTemplateRenderer::render)
                        ?: ReceivingLabelRenderer.receiving(
                            recordId,
                            initials,
                            state.getLong("timestamp"),
                        )
                    // "sending" is committed before transmit. A failure after this point may have
                    // reached the printer, so it becomes "uncertain" instead of "failed". Example:
                    // connect throws while "prepared" → failed; transmit throws → uncertain.
                    state.put("state", "sending")
                    save(backendOrigin, state)
                    transmit(bitmap, stock)
                    state.put("state", "sent")
                    save(backendOrigin, state)
                    JSONObject().put("state", "sent").put("action", state)
                } catch (error: Exception) {
                    state.put(
                        "state",
                        if (state.optString("state") == "sending") "uncertain" else "failed",
                    )
                    save(backendOrigin, state)
                    // The link is dropped after any failure, so the next attempt reconnects.
                    closeConnection()
                    throw error
                }
            }
            "acknowledge" -> {
                // The slot is cleared only for the same id in "sent"; otherwise nothing changes,
                // and the reply is ok either way. The history entry remains.
                val id = ReceivingPrinterProtocol.requestId(request.getString("requestId"))
                val state = action(backendOrigin)
                if (state?.optString("requestId") == id &&
                    state.optString("state") == "sent"
                ) {
                    check(prefs.edit().remove(actionKey(backendOrigin)).commit()) {
                        "Could not save print state"
                    }
                }
                JSONObject().put("ok", true)
            }
            "recover" -> recover(backendOrigin)
            "validateTemplate" -> {
                // The template is rendered once to prove it works and the bitmap is recycled;
                // nothing is sent to a printer.
                require(request.getLong("templateId") > 0) { "Invalid receiving template" }
                ReceivingTemplatePlan.requireMedia(
                    request.getString("labelData"),
                    request.getString("printerQr"),
                )
                val template = ReceivingTemplatePlan.parse(
                    request.getString("labelData"),
                    request.getString("code"),
                    request.getString("initials"),
                    request.getString("timestamp"),
                )
                val bitmap = ReceivingTemplateRenderer.render(template)
                bitmap.recycle()
                JSONObject().put("valid", true)
            }
            else -> error("Unsupported printer operation")
        }
    }

    /**
     * Drops the current link, then runs an unfiltered 12 s low-latency scan that keeps named LE or
     * dual-mode devices matching a profile. It then probes up to 8 candidates in address order,
     * two attempts each within a shared 55 s budget, and reports what the discoveries catalog
     * returns.
     */
    private fun discoverPrinters(backendOrigin: String): JSONObject {
        val bluetooth = requireBluetooth()
        closeConnection()
        val scanner = bluetooth.bluetoothLeScanner ?: error("BLE discovery is unavailable")
        val discovered = ConcurrentHashMap<String, DiscoveredPrinter>()
        val failure = AtomicReference<Exception?>()
        val finished = CountDownLatch(1)
        val callback = object : ScanCallback() {
            override fun onScanResult(type: Int, result: ScanResult) {
                try {
                    // Results can still arrive after close or a permission revocation; they are
                    // ignored.
                    if (closed || !hasPermission()) return
                    val device = result.device
                    // Devices with no name are skipped, since the profile is picked by name.
                    val rawName = result.scanRecord?.deviceName ?: device.name ?: return
                    val candidate = BlePrinterProfiles.candidate(rawName)
                        ?: return
                    bleNames[device.address] = rawName
                    val physicalBle = device.type == BluetoothDevice.DEVICE_TYPE_LE ||
                        device.type == BluetoothDevice.DEVICE_TYPE_DUAL
                    if (!physicalBle) return
                    discovered[device.address] = DiscoveredPrinter(
                        rawName,
                        device.address,
                        physicalBle,
                        candidate.id,
                    )
                } catch (error: Exception) {
                    // An exception here fails the whole discovery and ends the wait early.
                    failure.set(error)
                    finished.countDown()
                }
            }

            override fun onScanFailed(errorCode: Int) {
                failure.set(IllegalStateException("BLE discovery failed ($errorCode). Check Bluetooth and Location settings"))
                finished.countDown()
            }
        }
        bleScan = callback
        try {
            scanner.startScan(
                null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
            // Nothing counts the latch down on success, so a clean scan always runs the full 12 s.
            finished.await(12, TimeUnit.SECONDS)
        } finally {
            runCatching { scanner.stopScan(callback) }
            if (bleScan === callback) bleScan = null
        }
        // A callback failure is rethrown. The session is checked again because the scan took
        // seconds.
        failure.get()?.let { throw it }
        check(!closed && ReceivingPrinterProtocol.origin(backend()) == backendOrigin) {
            "Printer session changed"
        }
        val ready = mutableListOf<DiscoveredPrinter>()
        val connectionErrors = mutableListOf<String>()
        val deadline = SystemClock.elapsedRealtime() + 55_000
        // Only list candidates that accept a BLE connection within the shared time budget.
        for (candidate in discovered.values.sortedBy { it.address }.take(8)) {
            // single requires exactly one supported profile with this id.
            val profile = BlePrinterProfiles.supported.single { it.id == candidate.profile }
            var reached = false
            for (attempt in 0 until 2) {
                check(!closed) { "Printer session closed" }
                // An attempt is skipped when less than one second of the budget remains.
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining < 1_000) break
                val device = bluetooth.getRemoteDevice(candidate.address)
                val connection = BlePrinterConnection(activity, device, profile)
                // The probe is published in ble so close() or closeConnection can abort it from
                // another thread; finally clears it only if unchanged.
                ble = connection
                var retry = false
                try {
                    // Timeout in seconds: 5 on the first attempt and 3 on the second, capped by
                    // whole remaining seconds. Example: 3,400 ms left on attempt 0 gives min(5, 3)
                    // = 3.
                    val timeout = minOf(if (attempt == 0) 5L else 3L, remaining / 1_000)
                    connection.connect(timeout, false)
                    reached = true
                } catch (error: Exception) {
                    connectionErrors.add(error.message ?: "BLE connection failed")
                    Log.w("PrinterDiscovery", "BLE verification ${candidate.address}: ${error.message}")
                    // BleDiscoveryPolicy decides from the error message, the attempt number and
                    // the time left whether a second attempt is worth making.
                    retry = BleDiscoveryPolicy.retryProbe(
                        error.message,
                        attempt,
                        deadline - SystemClock.elapsedRealtime(),
                    )
                } finally {
                    // Every probe is closed, so discovery only verifies reachability and leaves no
                    // link open.
                    connection.close()
                    if (ble === connection) ble = null
                }
                if (reached || !retry) break
                Thread.sleep(500)
            }
            if (reached) ready.add(candidate)
        }
        // What the page sees is the catalog's answer for this origin, not the ready list itself.
        val printers = discoveries.remember(backendOrigin, ready, SystemClock.elapsedRealtime())
        // If printers were seen but none could be reached, the first connection error is reported
        // instead of an empty list.
        if (discovered.isNotEmpty() && printers.isEmpty()) {
            error("Printer found but BLE connection failed. ${connectionErrors.firstOrNull() ?: "Try Find Printers again"}")
        }
        val values = JSONArray()
        printers.forEach { values.put(JSONObject(it.bridgeFields())) }
        return JSONObject().put("printers", values)
    }

    /**
     * Prints a sticker carrying the printer's QR for an address and media. A retry with the same
     * request id must keep address, gap and media, and returns at once if already sent. A new
     * sticker is refused while a receiving label for this origin is unresolved.
     */
    private fun printPrinterQr(backendOrigin: String, request: JSONObject): JSONObject {
        val id = ReceivingPrinterProtocol.requestId(request.getString("requestId"))
        val address = ReceivingPrinterProtocol.address(request.getString("address"))
        // When the request has no printerQr, the QR built from the address is used.
        val printerQr = request.optString("printerQr", ReceivingPrinterProtocol.qr(address))
        val stock = ReceivingPrinterProtocol.selection(printerQr)
        require(stock.address == address) { "Printer QR belongs to another address" }
        // The stored QR is rebuilt from address and media, so any equivalent form sent by the page
        // is normalized.
        val canonicalPrinterQr = ReceivingPrinterProtocol.qr(address, stock.media)
        val gap = if (request.has("gapMm")) request.getDouble("gapMm")
        else prefs.getString("gap", "2")!!.toDouble()
        // isFinite rejects NaN and infinities; for example 0.4 is rejected and 5.0 accepted.
        require(gap.isFinite() && gap in 0.5..5.0) { "Enter A Gap Between 0.5 And 5 mm" }
        val key = "sticker:$backendOrigin:$id"
        val existing = prefs.getString(key, null)?.let(::JSONObject)
        if (existing != null) {
            check(
                existing.getString("address") == address &&
                    existing.getDouble("gapMm") == gap &&
                    ReceivingPrinterProtocol.selection(existing.getString("printerQr")).media ==
                    stock.media,
            ) { "Printer sticker request changed" }
            if (existing.optString("state") == "sent") {
                return JSONObject().put("state", "sent").put("action", existing)
            }
            check(ReceivingPrinterProtocol.maySend(existing.optString("state"))) {
                "Check Printer before reprinting"
            }
        }
        discoveries.select(backendOrigin, address, SystemClock.elapsedRealtime())
        val pendingReceiving = action(backendOrigin)
        check(pendingReceiving == null || pendingReceiving.optString("state") == "sent") {
            "Finish the pending receiving label first"
        }
        // An existing job is reused, so a retry keeps its original canonical QR.
        val state = existing ?: JSONObject()
            .put("requestId", id)
            .put("address", address)
            .put("gapMm", gap)
            .put("printerQr", canonicalPrinterQr)
        try {
            state.put("state", "prepared")
            persistSticker(key, state, backendOrigin)
            // fresh=true with classic left false: stickers always go over a new BLE connection.
            connect(address, fresh = true)
            // The gap is saved after connecting and before transmit, which reads it from prefs, so
            // this sticker already uses the new gap.
            check(prefs.edit().putString("gap", gap.toString()).commit()) {
                "Could not save label gap"
            }
            check(prefs.edit().putString("selectedQr", state.getString("printerQr")).commit()) {
                "Could not remember printer media"
            }
            val bitmap = ReceivingLabelRenderer.printer(state.getString("printerQr"))
            state.put("state", "sending")
            persistSticker(key, state, backendOrigin)
            transmit(bitmap, stock.media)
            state.put("state", "sent")
            persistSticker(key, state, backendOrigin)
            return JSONObject().put("state", "sent").put("action", state)
        } catch (error: Exception) {
            state.put(
                "state",
                if (state.optString("state") == "sending") "uncertain" else "failed",
            )
            persistSticker(key, state, backendOrigin)
            closeConnection()
            // Possibly printed stickers get a "Check Printer." prefix with the cause attached;
            // plain failures are rethrown unchanged.
            if (state.optString("state") == "uncertain") {
                throw IllegalStateException(
                    "Check Printer. ${error.message ?: "Sticker send interrupted"}",
                    error,
                )
            }
            throw error
        }
    }

    /**
     * Writes the per-request record and the origin's last sticker in one commit; the settings
     * dialog reads lastSticker to block a new sticker while the previous one is unresolved.
     */
    private fun persistSticker(key: String, state: JSONObject, backendOrigin: String) {
        check(
            prefs.edit()
                .putString(key, state.toString())
                .putString("lastSticker:$backendOrigin", state.toString())
                .commit(),
        ) { "Could not save printer sticker state" }
    }

    /**
     * Builds the dialog on the main thread. Both buttons hand work to the worker through run and
     * show the outcome in the status text. working blocks overlapping operations, and closedDialog
     * stops updates after dismissal.
     */
    fun showSettings() {
        val layout = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24, 12, 24, 12)
        }
        val status = android.widget.TextView(activity).apply {
            text = "Find supported BLE printers"
        }
        layout.addView(status)
        val found = mutableListOf<DiscoveredPrinter>()
        val labels = mutableListOf<String>()
        val labelAdapter = android.widget.ArrayAdapter(
            activity,
            android.R.layout.simple_list_item_single_choice,
            labels,
        )
        val list = android.widget.ListView(activity).apply {
            adapter = labelAdapter
            choiceMode = android.widget.ListView.CHOICE_MODE_SINGLE
        }
        // The list fills the width at a fixed height of 260.
        layout.addView(list, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 260))
        // These locals are touched only from click listeners and ui.post blocks, so they stay on
        // the main thread.
        var selectedAddress: String? = null
        var working = false
        var closedDialog = false
        list.setOnItemClickListener { _, _, index, _ -> selectedAddress = found[index].address }
        // The default stock comes from the last selected QR; an empty or unparseable value falls
        // back to default media.
        val initialStock = runCatching {
            ReceivingPrinterProtocol.selection(prefs.getString("selectedQr", "").orEmpty()).media
        }.getOrDefault(PrinterMedia.DEFAULT)
        val width = stockField(layout, "Loaded label width (mm)", initialStock.widthMm)
        val height = stockField(layout, "Loaded label height (mm)", initialStock.heightMm)
        // The origin is captured when the dialog opens; discoverPrinters still re-checks the live
        // backend after its scan.
        val origin = ReceivingPrinterProtocol.origin(backend())
        // Ignored while busy or after dismissal. Permission is requested first, and the
        // operation's returned text, or its exception message, becomes the status.
        fun run(operation: () -> String) {
            if (working || closedDialog) return
            withPermission({ status.text = "Bluetooth permission is required" }) {
                working = true
                status.text = "Working…"
                worker.execute {
                    val result = runCatching(operation).getOrElse {
                        it.message ?: "Printer operation failed"
                    }
                    ui.post {
                        working = false
                        if (!closedDialog) status.text = result
                    }
                }
            }
        }
        addButton(layout, "Find Printers") {
            run {
                val backendOrigin = origin ?: error("Set the backend first")
                val envelope = discoverPrinters(backendOrigin)
                // Bridge JSON is turned back into DiscoveredPrinter entries, with physicalBle set
                // to true because discovery keeps only LE or dual devices.
                val remembered = envelope.getJSONArray("printers").let { values ->
                    (0 until values.length()).map { values.getJSONObject(it) }.map {
                        DiscoveredPrinter(
                            it.getString("name"),
                            it.getString("address"),
                            true,
                            it.getString("profile"),
                        )
                    }
                }
                // The list is swapped on the main thread and the selection cleared, because list
                // indexes change.
                ui.post {
                    if (closedDialog) return@post
                    found.clear(); found.addAll(remembered); labels.clear()
                    labels.addAll(remembered.map { "${it.name} · ${it.address}" })
                    selectedAddress = null; labelAdapter.notifyDataSetChanged()
                }
                if (remembered.isEmpty()) "No supported BLE printers found" else "Select a printer"
            }
        }
        // The stock size and the selection are validated on the main thread, so input errors
        // appear without starting work.
        addButton(layout, "Print Printer QR") {
            val address = selectedAddress
            val stock = runCatching {
                PrinterMedia.fromDimensions(width.text.toString(), height.text.toString(), "mm")
            }
            if (stock.isFailure) {
                status.text = stock.exceptionOrNull()?.message
                return@addButton
            }
            if (address == null) {
                status.text = "Find and select a printer first"
                return@addButton
            }
            val selectedStock = stock.getOrThrow()
            run {
                val backendOrigin = origin ?: error("Set the backend first")
                val previous = prefs.getString("lastSticker:$backendOrigin", null)
                    ?.let(::JSONObject)
                // Each press uses a new random request id. A previous sticker that is not "sent"
                // therefore blocks here rather than being retried.
                check(previous == null || previous.optString("state") == "sent") {
                    "Check physical output and use printer Settings in the scan menu for an intentional reprint"
                }
                printPrinterQr(
                    backendOrigin,
                    JSONObject()
                        .put("requestId", UUID.randomUUID().toString())
                        .put("address", address)
                        .put("printerQr", ReceivingPrinterProtocol.qr(address, selectedStock)),
                )
                "Printer QR sent"
            }
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Printers")
            .setView(layout)
            .setPositiveButton("Done", null)
            .create()
        // Dismissal stops any scan that stopDiscovery can see. A running worker operation
        // continues, but its result is no longer shown.
        dialog.setOnDismissListener {
            closedDialog = true
            stopDiscovery()
        }
        dialog.show()
    }

    private fun stockField(
        layout: android.widget.LinearLayout,
        label: String,
        value: String,
    ): EditText {
        layout.addView(android.widget.TextView(activity).apply { text = label })
        // Numeric input with a decimal point; the caption is added above the field.
        return EditText(activity).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(value)
        }.also(layout::addView)
    }

    private fun addButton(
        layout: android.widget.LinearLayout,
        label: String,
        action: () -> Unit,
    ) {
        layout.addView(Button(activity).apply {
            text = label
            isAllCaps = false
            setOnClickListener { action() }
        })
    }

    /**
     * Takes and clears bleScan first, stops that scan and any classic discovery only while
     * permission is held, unregisters the receiver, and runs the finished callback at most once.
     */
    private fun stopDiscovery() {
        val lowEnergy = bleScan
        bleScan = null
        runCatching {
            if (hasPermission()) lowEnergy?.let { adapter()?.bluetoothLeScanner?.stopScan(it) }
        }
        runCatching { if (hasPermission()) adapter()?.cancelDiscovery() }
        receiver?.let { runCatching { activity.unregisterReceiver(it) } }
        receiver = null
        val finished = discoveryFinished
        discoveryFinished = null
        finished?.invoke()
    }

    /**
     * Unlike the teardown inside connect, this also clears socket, so transmit then reports the
     * printer as disconnected.
     */
    private fun closeConnection() {
        ble?.close()
        ble = null
        runCatching { HPRTPrinterHelper.PortClose() }
        runCatching { socket?.close() }
        socket = null
        connectedAddress = null
    }

    /**
     * closed is set first, so worker code and scan callbacks see the session ending. PortClose is
     * queued behind pending worker tasks; shutdown lets those tasks finish but accepts no new
     * ones.
     */
    fun close() {
        closed = true
        ble?.close()
        ble = null
        permissionInteraction?.close()
        permissionInteraction = null
        runCatching { socket?.close() }
        stopDiscovery()
        permissionContinuation = null
        permissionDenied = null
        worker.execute { runCatching { HPRTPrinterHelper.PortClose() }; connectedAddress = null }
        worker.shutdown()
        // Watchdogs already scheduled still fire after shutdown under the executor's default
        // policy, and closing an already closed socket is wrapped in runCatching.
        deadlines.shutdown()
    }

    companion object {
        const val PERMISSION_REQUEST = 7402
    }
}
