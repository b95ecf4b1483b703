/*
 * Robolectric tests of the page's CombustionCapture requests, using a camera whose back and front
 * lenses show solid-colour bitmaps. The cases are a Brinell capture triggered by a USB serial
 * line, a failed capture that is then cancelled, and a photo request with a competing second one.
 * Each test pairs through the RelayRun base and posts a request through Page. It then checks the
 * reply the page gets and what the backend recorded in uploads.
 */
package com.priteria.scanner

import android.Manifest
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.SerialAdapter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest : RelayRun() {
    /**
     * scene and failNextPicture live on StandInCamera itself, so each test resets them. The back
     * lens gets a 640x480 bitmap at grey 150, and the front lens a 320x240 bitmap.
     */
    @Before
    fun camera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.scene.clear()
        StandInCamera.failNextPicture = false
        StandInCamera.scene[CameraSelector.LENS_FACING_BACK] = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(150, 150, 150)) }
        StandInCamera.scene[CameraSelector.LENS_FACING_FRONT] = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 90)) }
    }

    /**
     * Flag 0 is Base64.DEFAULT. The decoded bytes become a Bitmap for pixel checks.
     */
    private fun image(base64: String) = Base64.decode(base64, 0).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private class BrinellScreen(val dialog: Dialog, all: List<android.view.View>) {
        /**
         * The status is the second TextView in view order, so a layout that adds an earlier
         * TextView would make this pick the wrong one.
         */
        val status = all.filterIsInstance<TextView>()[1]
        val capture = all.filterIsInstance<Button>().first { it.text == "Capture" }
        val cancel = all.filterIsInstance<Button>().first { it.text == "Cancel" }
    }

    private fun brinell(page: Page): Pair<String, BrinellScreen> {
        // post returns the request id that page.reply later matches.
        val id = page.post("CombustionCapture", JSONObject().put("op", "brinell").put("payload", JSONObject().put("lot", "L-1").put("sample", 3)))
        // Waits until the latest dialog is showing and contains a Capture button.
        until("the Brinell screen") { ShadowDialog.getLatestDialog()?.isShowing == true && views(ShadowDialog.getLatestDialog().window!!.decorView).any { it is Button && it.text == "Capture" } }
        val dialog = ShadowDialog.getLatestDialog()
        return id to BrinellScreen(dialog, views(dialog.window!!.decorView))
    }

    @Test
    fun firstRelayReadingCapturesAnnotatesAndUploadsWithTheMetric() {
        paired()
        // Attached before relaying() so the adapter is present when the relay starts.
        val adapter = SerialAdapter(1027, 24577).apply { attach() }
        val page = Page(backend.address, "/")
        relaying()
        val (id, screen) = brinell(page)
        // No button is pressed. The expected metric of 245.5 in the reply shows that the relay
        // line alone triggered the capture.
        adapter.line().feed("HB 245.5\r\n")
        val reply = checkNotNull(page.reply("combustion-capture", id))
        assertTrue(reply.toString(), reply.getBoolean("ok"))
        assertEquals("245.5", reply.getJSONObject("result").getString("metric"))
        assertFalse(screen.dialog.isShowing)

        val upload = backend.uploads.getValue("brinell").single()
        assertEquals("245.5", upload.getString("metric"))
        assertEquals("L-1", upload.getJSONObject("payload").getString("lot"))
        val photo = image(upload.getString("photo"))
        val annotated = image(upload.getString("annotatedImage"))
        // The annotated image keeps the back camera's 640x480 size.
        assertEquals(listOf(640, 480), listOf(annotated.width, annotated.height))
        // The photo is plain grey; the annotation darkens its foot and writes on it in white.
        val foot = IntArray(640 * 60).also { annotated.getPixels(it, 0, 640, 0, 420, 640, 60) }.map { Color.red(it) }
        assertTrue(foot.any { it < 80 } && foot.any { it > 230 })
        // The unannotated photo's same strip stays within 140..160, so the marks exist only on the
        // annotated copy.
        assertTrue(IntArray(640 * 60).also { photo.getPixels(it, 0, 640, 0, 420, 640, 60) }.all { Color.red(it) in 140..160 })
    }

    @Test
    fun failedCaptureReenablesTheButtonsAndRearmsTheAutomaticCapture() {
        paired()
        val page = Page(backend.address, "/")
        val (id, screen) = brinell(page)
        // Makes only the next picture fail.
        StandInCamera.failNextPicture = true
        screen.capture.performClick()
        // Both buttons are disabled as soon as the click lands, before the failure arrives.
        assertFalse(screen.capture.isEnabled || screen.cancel.isEnabled)
        until("the failure") { screen.status.text == "Capture failed. Try again." }
        assertTrue(screen.capture.isEnabled && screen.cancel.isEnabled)
        assertFalse(page.activity.brinellAutoCaptureStarted)

        screen.cancel.performClick()
        val reply = checkNotNull(page.reply("combustion-capture", id))
        assertEquals("Cancelled", reply.getString("error"))
        // A failed capture followed by Cancel uploads nothing.
        assertTrue(backend.uploads["brinell"].isNullOrEmpty())
    }

    @Test
    fun photoIsUploadedUnderItsRequestIdAndASecondRequestMeanwhileIsRefused() {
        paired()
        val page = Page(backend.address, "/")
        val requestId = UUID.randomUUID().toString()
        // The second request is posted while the first is still taking its photo.
        val first = page.post("CombustionCapture", JSONObject().put("op", "photo").put("requestId", requestId).put("camera", "front").put("preview", false))
        val second = page.post("CombustionCapture", JSONObject().put("op", "photo").put("requestId", UUID.randomUUID().toString()).put("camera", "back"))
        // The refusal comes back before the first request's success.
        assertEquals("A photo is already being taken", checkNotNull(page.reply("combustion-capture", second)).getString("error"))
        assertTrue(checkNotNull(page.reply("combustion-capture", first)).getBoolean("ok"))

        val upload = backend.uploads.getValue("photos").single()
        assertEquals(requestId, upload.getString("requestId"))
        assertEquals("Front Camera", upload.getString("camera"))
        // A width of 320 shows that the front camera took the photo.
        assertEquals(320, image(upload.getString("photo")).width)
        assertFalse(page.activity.menuPhotoTaking)
    }
}
