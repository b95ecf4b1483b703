/*
 * Checks the first start: with no backend kept, the activity shows a Backend dialog and loads
 * nothing until an acceptable address is saved, and a later start loads the kept address without
 * asking. The helpers read the dialog's single EditText, save through its positive button, and
 * find the WebView as the content view's first child.
 */
package com.priteria.scanner

import android.app.AlertDialog
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun backendDialog(): Pair<AlertDialog, EditText> {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Backend", shadowOf(dialog).title)
        return dialog to (shadowOf(dialog).view as EditText)
    }

    private fun save(dialog: AlertDialog, field: EditText, address: String) {
        field.setText(address)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun MainActivity.page() = window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    @Test
    fun firstStartAsksForTheBackendKeepsAndLoadsAnAcceptedOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val (dialog, field) = backendDialog()
        assertTrue(dialog.isShowing)
        // A null lastLoadedUrl means the WebView has loaded nothing yet.
        assertNull(shadowOf(activity.page()).lastLoadedUrl)

        // Plain http is refused for a remote host: the dialog stays and nothing loads.
        save(dialog, field, "http://example.com")
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(activity.page()).lastLoadedUrl)

        save(dialog, field, "https://localhost:8443/")
        assertFalse(dialog.isShowing)
        // The trailing slash is dropped from the kept and loaded address.
        assertEquals("https://localhost:8443", shadowOf(activity.page()).lastLoadedUrl)

        // The next start loads the kept backend without asking.
        ShadowAlertDialog.reset()
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // ShadowAlertDialog was reset first, so null here means the second start opened no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("https://localhost:8443", shadowOf(next.page()).lastLoadedUrl)
    }
}
