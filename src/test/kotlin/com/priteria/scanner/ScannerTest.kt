/*
 * Tests the scanner diagnostics dialog, the delivery of scan broadcasts to the page, and the Wi-Fi
 * list, each through a fresh Page. menu builds the options menu, picks an item by title and
 * returns the dialog it opened. The app keeps its scanner settings in the scanner preferences,
 * which prefs reads.
 */
package com.priteria.scanner

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWifiInfo
import standin.PageWebView

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("scanner", Context.MODE_PRIVATE)

    private fun menu(page: Page, title: String): AlertDialog {
        val menu = RoboMenu(page.activity).also { page.activity.onCreateOptionsMenu(it) }
        page.activity.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == title })
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun diagnosticsShowABroadcastAndUseDetectedKeepsItsActionSenderAndKey() {
        val page = Page("https://localhost:8443", "/")
        val dialog = menu(page, "Scanner Diagnostics")
        val all = views(dialog.window!!.decorView)
        val fields = all.filterIsInstance<EditText>()
        val buttons = all.filterIsInstance<Button>()
        // Before any broadcast there is nothing to use, so every Use Detected button starts
        // disabled.
        assertTrue(buttons.filter { it.text.startsWith("Use Detected") }.none { it.isEnabled })

        // setPackage limits the broadcast to this app, where the open diagnostics receive it.
        app.sendBroadcast(Intent("nlscan.action.SCANNER_RESULT").setPackage(app.packageName)
            .putExtra("SCAN_STATE", "ok").putExtra("SCAN_BARCODE1", "ABC-123"))
        ShadowLooper.idleMainLooper()
        val status = all.filterIsInstance<TextView>().first { it.text.startsWith("Last broadcast") }
        // The status names the action, package, extra keys and the key picked as the barcode:
        // SCAN_BARCODE1 rather than SCAN_STATE.
        assertEquals("Last broadcast\nAction: nlscan.action.SCANNER_RESULT\nPackage: ${app.packageName}\nBest barcode key: SCAN_BARCODE1\nExtras: SCAN_BARCODE1, SCAN_STATE", status.text)
        buttons.filter { it.text.startsWith("Use Detected") }.forEach { assertTrue(it.isEnabled); it.performClick() }
        // The three fields are action, package and key in that order, each filled by its Use
        // Detected button.
        assertEquals(listOf("nlscan.action.SCANNER_RESULT", app.packageName, "SCAN_BARCODE1"), fields.map { it.text.toString() })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The positive button stores them under scanAction, scanPackage and scanKey.
        assertEquals(listOf("nlscan.action.SCANNER_RESULT", app.packageName, "SCAN_BARCODE1"), listOf("scanAction", "scanPackage", "scanKey").map { prefs.getString(it, null) })

        // Closed, the diagnostics hear nothing more.
        app.sendBroadcast(Intent("nlscan.action.SCANNER_RESULT").setPackage(app.packageName).putExtra("SCAN_BARCODE1", "XYZ"))
        ShadowLooper.idleMainLooper()
        // status still refers to the closed dialog's view, which must not pick up the new barcode.
        assertFalse(status.text.contains("XYZ"))
    }

    @Test
    fun scanBroadcastOfTheKeptActionReachesThePage() {
        prefs.edit().putString("scanAction", "com.example.SCAN").putString("scanKey", "").commit()
        val page = Page("https://localhost:8443")
        // Only the kept action's broadcast reaches the page as a combustion-scan event carrying
        // its barcode; the other action is ignored.
        app.sendBroadcast(Intent("com.example.SCAN").setPackage(app.packageName).putExtra("source", "hand").putExtra("scan_data", "R0000042"))
        app.sendBroadcast(Intent("com.example.OTHER").setPackage(app.packageName).putExtra("scan_data", "R0000043"))
        ShadowLooper.idleMainLooper()
        val scans = Shadow.extract<PageWebView>(page.web).events("combustion-scan")
        assertEquals(listOf("R0000042"), scans.map { it.getString("barcode") })
    }

    @Test
    fun wifiListsTheCurrentNetworkFirstThenBySignal() {
        val wifi = app.getSystemService(WifiManager::class.java)
        fun network(ssid: String, level: Int) = ScanResult().apply { SSID = ssid; this.level = level }
        shadowOf(wifi).setScanResults(listOf(network("Warehouse", -70), network("Office", -40), network("Dock", -55), network("Guest", -30)))
        // Dock is the connected network.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().apply { shadowOf(this).setSSID("Dock") })
        val page = Page("https://localhost:8443", "/")
        val dialog = menu(page, "Wi-Fi")
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // The connected network comes first though weaker. The rest go from strongest to weakest
        // signal, each shown as the SSID, a dot and the level in dBm.
        assertEquals(listOf("Dock · -55 dBm (connected)", "Guest · -30 dBm", "Office · -40 dBm", "Warehouse · -70 dBm"), items)
    }
}
