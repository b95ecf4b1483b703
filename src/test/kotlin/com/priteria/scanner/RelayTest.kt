package com.priteria.scanner

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.SerialAdapter
import standin.StandInBackend

/** The stand-in backend and the app's relay, as a paired device runs them. */
open class RelayRun {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own backend, which stop shuts
     * down.
     */
    val backend = StandInBackend.start()
    val deviceId = "device-1"
    val services = mutableListOf<ServiceController<NativeRelayService>>()

    /**
     * The device id is kept before any activity starts, so pairing and the relay all use device-1.
     */
    init { app.getSharedPreferences("scanner", Context.MODE_PRIVATE).edit().putString("deviceId", deviceId).commit() }

    @After fun stop() {
        // Each destroy runs in runCatching, so one failing service neither skips the rest nor
        // leaves the backend running.
        services.forEach { runCatching { it.destroy() } }
        backend.stop()
    }

    /** Pairs as the relay dialog would have, without the dialog. */
    fun paired() {
        val credential = "credential-1"
        // Both sides must hold the same credential: the backend by device id, the app by backend
        // address.
        backend.credentials[deviceId] = credential
        DeviceCredential(app).save(backend.address, credential)
    }

    /** The relay service the app asked to start, run by the host as Android would. */
    fun startedRelay(): NativeRelayService {
        // Takes the next service start the app requested and fails if there is none, so call it
        // only after the page that starts the relay.
        val intent = checkNotNull(shadowOf(app).nextStartedService) { "The app started no relay" }
        // Creates the service with that intent, delivers one start command, and records it for
        // stop.
        return Robolectric.buildService(NativeRelayService::class.java, intent).create().startCommand(0, 1).also { services += it }.get()
    }

    fun until(what: String, seconds: Long = 15, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            // Throws IllegalStateException once the time runs out with done still false; done is
            // checked first, so a condition that already holds returns at once.
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // The main looper's clock moves with the wait, so delayed work runs too.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** The relay of the running app, relaying the stand-in adapter 1027:24577. */
    fun relaying(): NativeRelayService = startedRelay().also { relay ->
        until("the live channel") { backend.connected(deviceId) }
        relay.configure(JSONObject().put("enabled", true).put("stationId", "HB-7").put("baudRate", 9600).put("dataBits", 8).put("stopBits", 1)
            .put("parity", 0).put("delimiter", "CRLF").put("adapterId", "1027:24577").put("valueRegex", "HB\\s*([0-9.]+)"))
    }

    fun menu(page: Page, title: String): AlertDialog {
        // The options menu is built into a RoboMenu so an item can be picked by title; a title
        // that is absent throws.
        val menu = RoboMenu(page.activity).also { page.activity.onCreateOptionsMenu(it) }
        page.activity.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == title })
        ShadowLooper.idleMainLooper()
        // The newest dialog is the one the item opened; the cast fails if it is not an
        // AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
}

@RunWith(RobolectricTestRunner::class)
class RelayTest : RelayRun() {
    /** The relay dialog's fields by label. */
    private class RelayDialog(val dialog: AlertDialog, all: List<View>) {
        /**
         * views walks depth first, so each label TextView comes right before its EditText; the key
         * drops any text from " (" on.
         */
        private val fields = all.zipWithNext().filter { (a, b) -> a is TextView && a !is EditText && b is EditText }.associate { (a, b) -> (a as TextView).text.toString().substringBefore(" (") to b as EditText }
        val buttons = all.filterIsInstance<Button>()
        val enabled = all.filterIsInstance<Switch>().single()
        /**
         * Matches both the Not Paired text and the dot-separated connected status.
         */
        val status = all.filterIsInstance<TextView>().first { it.text.contains("Paired") || it.text.contains("·") }
        /**
         * getValue throws for a label the dialog lacks.
         */
        operator fun get(label: String) = fields.getValue(label)
        fun press(label: String) = buttons.first { it.text == label }.performClick()
    }

    private fun relayDialog(page: Page) = menu(page, "USB Relay And Remote Support").let { RelayDialog(it, views(it.window!!.decorView)) }

    @Test
    fun pairingSavesTheCredentialForAGoodCodeOnlyAndStartsTheRelay() {
        val page = Page(backend.address, "/")
        val dialog = relayDialog(page)
        assertEquals("Not Paired", dialog.status.text)
        dialog["Pairing Code"].setText("WRONG-1")
        dialog.press("Pair Device")
        // A wrong code shows Pairing Failed and stores no credential.
        until("the refusal") { ShadowToast.getTextOfLatestToast() == "Pairing Failed" }
        assertNull(DeviceCredential(app).get(backend.address))

        dialog["Pairing Code"].setText(backend.pairingCode)
        dialog.press("Pair Device")
        until("pairing") { ShadowToast.getTextOfLatestToast() == "Device Paired" }
        assertEquals(backend.credentials[deviceId], DeviceCredential(app).get(backend.address))
        // A good code also makes the app start the relay, which connects with the USB relay still
        // off.
        val relay = startedRelay()
        until("the live channel") { backend.connected(deviceId) }
        until("the status") { relay.status.startsWith("Connected") }
        assertEquals("Connected · USB relay off · 0 queued", relay.status)
    }

    @Test
    fun savedSettingsAreKeptAppliedAndShownAgain() {
        paired()
        val adapter = SerialAdapter(1027, 24577).apply { attach() }
        val page = Page(backend.address, "/")
        startedRelay()
        var dialog = relayDialog(page)
        dialog.enabled.isChecked = true
        dialog["Tester Station ID"].setText("HB-7")
        // A baud rate that is not a number keeps the dialog open and shows the parse error as a
        // toast.
        dialog["Baud Rate"].setText("fast")
        dialog.press("Save Changes")
        assertTrue(dialog.dialog.isShowing)
        assertEquals("For input string: \"fast\"", ShadowToast.getTextOfLatestToast())

        dialog["Baud Rate"].setText("19200")
        dialog["Data Bits"].setText("7")
        dialog["Stop Bits"].setText("2")
        dialog["Parity"].setText("2")
        dialog["Delimiter"].setText("lf")
        dialog["Adapter Vendor:Product"].setText("1027:24577")
        dialog["Value Regex"].setText("HB ([0-9.]+)")
        dialog.press("Save Changes")
        assertFalse(dialog.dialog.isShowing)
        // Saving applies the settings to the attached adapter at once, as its line coding shows.
        assertEquals(listOf(19200, 2, 2, 7), adapter.line().lineCoding)

        dialog = relayDialog(page)
        assertTrue(dialog.enabled.isChecked)
        // Reopened, the dialog shows the kept values, with the delimiter lf shown as LF.
        assertEquals(listOf("HB-7", "19200", "7", "2", "2", "LF", "1027:24577", "HB ([0-9.]+)"),
            listOf("Tester Station ID", "Baud Rate", "Data Bits", "Stop Bits", "Parity", "Delimiter", "Adapter Vendor:Product", "Value Regex").map { dialog[it].text.toString() })
    }

    @Test
    fun serialFramesBecomeReadingsTheBackendRecords() {
        paired()
        val adapter = SerialAdapter(1027, 24577).apply { attach() }
        Page(backend.address, "/")
        val relay = relaying()
        val line = adapter.line()
        // The CR and LF of one frame arrive in two writes 300 ms apart and still make one frame;
        // noise, which the regex does not match, yields no reading.
        line.feed("HB 245.5\r")
        Thread.sleep(300)
        line.feed("\nnoise\r\nHB301\r\n")
        until("two readings") { backend.readings.size == 2 }
        // value is the regex's capture group and raw the whole frame; the \s* lets HB301 match
        // with no space.
        assertEquals(listOf("245.5", "301"), backend.readings.map { it.getString("value") })
        assertEquals(listOf("HB 245.5", "HB301"), backend.readings.map { it.getString("raw") })
        assertTrue(backend.readings.all { it.getString("stationId") == "HB-7" && it.getLong("readAt") > 0 })
        until("an empty queue") { relay.status == "Connected · USB relay on · 0 queued" }
    }

    @Test
    fun aReadingTheBackendDidNotAcceptIsSentAfterARestart() {
        paired()
        val adapter = SerialAdapter(1027, 24577).apply { attach() }
        // With readings refused, the reading stays queued.
        backend.acceptReadings = false
        Page(backend.address, "/")
        val relay = relaying()
        adapter.line().feed("HB 100\r\n")
        until("the queued reading") { relay.status.endsWith("1 queued") }
        // The first service is destroyed before a new one starts, so the resend shows the queue
        // outlasts the service instance.
        services.removeAt(0).destroy()

        backend.acceptReadings = true
        app.startService(android.content.Intent(app, NativeRelayService::class.java).putExtra("backend", backend.address).putExtra("deviceId", deviceId))
        val restarted = startedRelay()
        until("the resent reading") { backend.readings.size == 1 }
        assertEquals("100", backend.readings.single().getString("value"))
        until("an empty queue") { restarted.status.endsWith("0 queued") }
    }
}
