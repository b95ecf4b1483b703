/*
 * Robolectric tests of the page's OCR capture. Each test draws black text on a white bitmap that
 * StandInCamera shows the back lens, posts an ocr op with a field rule, and waits for the reply. A
 * rule either lists allowed values or gives a regex pattern. One allowed value in view is
 * returned, a pattern returns its matching token, and two allowed values give no reply and an
 * Ambiguous read message until Cancel is pressed.
 */
package com.priteria.scanner

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrTest {
    @Before fun camera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    /** Puts black lines of text on white paper before the back camera. */
    private fun show(vararg lines: String) {
        val paper = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 56f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
        // Lines are centred on y 240, 90 px apart, with a 20 px baseline shift. One line lands at
        // y 260, and two lines land at y 215 and 305.
        lines.forEachIndexed { index, line -> Canvas(paper).drawText(line, 320f, 240f + (index - (lines.size - 1) / 2f) * 90f + 20f, ink) }
        StandInCamera.scene[CameraSelector.LENS_FACING_BACK] = paper
    }

    private fun scan(page: Page, rule: JSONObject) = page.post("CombustionCapture", JSONObject().put("op", "ocr").put("rule", rule))

    private fun alloy() = JSONObject().put("fieldId", "alloy").put("label", "Alloy").put("allowedValues", JSONArray().put("AL-6061").put("SS-304"))

    @Test
    fun oneAllowedValueInViewIsReturnedAfterItsConfirmationFrames() {
        show("AL-6061")
        val page = Page("https://localhost:8443", "/")
        // The 90 s timeout leaves room for the frames that must confirm the read.
        val reply = checkNotNull(page.reply("combustion-capture", scan(page, alloy()), seconds = 90))
        assertTrue(reply.toString(), reply.getBoolean("ok"))
        val result = reply.getJSONObject("result")
        assertEquals(listOf("alloy", "AL-6061"), listOf(result.getString("fieldId"), result.getString("value")))
        // At least two accepted reads are needed before a value is returned.
        assertTrue(result.getJSONObject("stats").getInt("acceptedReads") >= 2)
        // Stats are also sent to the page's web view as combustion-ocr-stats events while
        // scanning.
        assertTrue(org.robolectric.shadow.api.Shadow.extract<standin.PageWebView>(page.web).events("combustion-ocr-stats").isNotEmpty())
    }

    @Test
    fun patternRuleReturnsTheMatchingToken() {
        show("LOT 48213")
        val page = Page("https://localhost:8443", "/")
        // The five-digit pattern picks 48213 out of "LOT 48213". stableFrames asks for two
        // agreeing frames.
        val rule = JSONObject().put("fieldId", "lot").put("label", "Lot").put("pattern", "[0-9]{5}").put("stableFrames", 2)
        val reply = checkNotNull(page.reply("combustion-capture", scan(page, rule), seconds = 120))
        assertEquals(reply.toString(), "48213", reply.getJSONObject("result").getString("value"))
    }

    @Test
    fun twoAllowedValuesInViewReturnNothingAndSaySoOnScreen() {
        show("AL-6061", "SS-304")
        val page = Page("https://localhost:8443", "/")
        val id = scan(page, alloy())
        // Idles the main looper so the scan dialog is showing before it is looked up.
        ShadowLooper.idleMainLooper()
        val screen = ShadowDialog.getLatestDialog()
        val texts = { views(screen.window!!.decorView).filterIsInstance<TextView>() }
        val deadline = System.currentTimeMillis() + 60_000
        // Polls for up to 60 s, idling the main looper, until a TextView starts with "Ambiguous
        // read".
        while (texts().none { it.text.startsWith("Ambiguous read") } && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertTrue(texts().map { it.text }.toString(), texts().any { it.text.startsWith("Ambiguous read") })
        // No reply arrives within 3 s while the read stays ambiguous.
        assertNull(page.reply("combustion-capture", id, seconds = 3))
        // Button extends TextView, so the Cancel button is found among the texts.
        texts().filterIsInstance<Button>().first { it.text == "Cancel" }.performClick()
        assertEquals("Cancelled", checkNotNull(page.reply("combustion-capture", id)).getString("error"))
    }
}
