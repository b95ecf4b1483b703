package com.priteria.scanner

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.StandInPrinters

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiscoveryTest {
    /**
     * Page gets only this address, and these tests don't pair.
     */
    private val backend = "https://localhost:8443"
    private lateinit var sp320: StandInPrinters.Ble
    private lateinit var other: StandInPrinters.Ble

    @Before
    fun printers() {
        // Bluetooth is enabled before the printers start advertising.
        StandInPrinters.enableBluetooth()
        sp320 = StandInPrinters.Ble("00:11:22:33:44:88", "SP320-A").apply { advertise() }
        other = StandInPrinters.Ble("00:11:22:33:44:99", "XP-420B").apply { advertise() }
    }

    @Test
    fun pageDiscoversSupportedPrintersAndPrintsAStickerOnlyToOne() {
        val page = Page(backend)
        val found = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "discoverPrinters")).getJSONObject("result").getJSONArray("printers")
        assertEquals(1, found.length())
        assertEquals("SP320-A", found.getJSONObject(0).getString("name"))
        // Discovery alone opens no connection to the printer that is not listed.
        assertEquals(0, other.connections)

        val requestId = UUID.randomUUID().toString()
        // "40x30mm" in printerQr and gapMm 3 are expected to become "SIZE 40 mm,30 mm" and "GAP
        // 3.0 mm,0 mm".
        val sticker = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "printPrinterQr").put("requestId", requestId)
            .put("address", "00:11:22:33:44:88").put("printerQr", "00:11:22:33:44:88|40x30mm").put("gapMm", 3))
        assertEquals(sticker.toString(), "sent", sticker.getJSONObject("result").getString("state"))
        val job = Tspl(sp320.received)
        assertEquals(listOf("SIZE 40 mm,30 mm", "GAP 3.0 mm,0 mm"), job.commands.take(2))
        // More than 50 inked rows shows that a QR image was actually printed.
        assertTrue(job.inkedRows > 50)
        // The print's state can be read back later by its requestId.
        val status = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "printerQrStatus").put("requestId", requestId))
        assertEquals("sent", status.getJSONObject("result").getJSONObject("action").getString("state"))

        // The unlisted printer is refused even though it advertises, and it receives nothing.
        val undiscovered = page.ask("CombustionPrinter", "combustion-printer", JSONObject().put("op", "printPrinterQr").put("requestId", UUID.randomUUID().toString())
            .put("address", "00:11:22:33:44:99"))
        assertFalse(undiscovered.getBoolean("ok"))
        assertEquals("Select a discovered supported BLE printer", undiscovered.getString("error"))
        assertEquals(0, other.received.size)
    }

    @Test
    fun printersDialogFindsPrintersAndPrintsTheSelectedOnesQr() {
        val page = Page(backend)
        // The menu is built first, then its Printers item is selected as a user would.
        val menu = RoboMenu(page.activity).also { page.activity.onCreateOptionsMenu(it) }
        page.activity.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == "Printers" })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val all = views(dialog.window!!.decorView)
        // The status view is found by its initial text, and the reference stays valid as the text
        // changes.
        val status = all.filterIsInstance<TextView>().first { it.text == "Find supported BLE printers" }
        fun press(label: String) = all.filterIsInstance<Button>().first { it.text == label }.performClick()
        // Polls for up to 60 s while the status reads "Working…", idling the main looper so posted
        // updates run.
        fun settled(): String {
            val deadline = System.currentTimeMillis() + 60_000
            while (status.text == "Working…" && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            ShadowLooper.idleMainLooper()
            return status.text.toString()
        }

        // Pressing Print Printer QR before discovery only shows a hint.
        press("Print Printer QR")
        assertEquals("Find and select a printer first", status.text)
        press("Find Printers")
        assertEquals("Select a printer", settled())
        val list = all.filterIsInstance<ListView>().single()
        // Each list entry reads as "name · address".
        assertEquals(listOf("SP320-A · 00:11:22:33:44:88"), (0 until list.count).map { list.adapter.getItem(it) })
        list.performItemClick(list, 0, 0)
        press("Print Printer QR")
        assertEquals("Printer QR sent", settled())
        // When printing from the dialog, with no size given, the sticker is 25.4 mm square.
        assertEquals("SIZE 25.4 mm,25.4 mm", Tspl(sp320.received).commands.first())
    }
}
