package com.priteria.scanner

import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteTest : RelayRun() {
    private fun session(): Page {
        paired()
        val page = Page(backend.address, "/")
        startedRelay()
        until("the live channel") { backend.connected(deviceId) }
        backend.send(deviceId, "remote:start", JSONObject().put("sessionId", "session-1"))
        until("a frame") { backend.frames.isNotEmpty() }
        return page
    }

    private fun command(name: String): JSONObject {
        // backend.ask returns a pending answer; until polls it while the main looper runs, and get
        // then reads it.
        val answer = backend.ask(deviceId, "remote:command", JSONObject().put("name", name))
        until("the answer to $name") { answer.isDone }
        return answer.get()
    }

    /**
     * Null when no such button is shown, and also when more than one is.
     */
    private fun stopButton(page: Page) = relayViews(page).filterIsInstance<Button>().singleOrNull { it.text == "Stop Remote Access" }
    private fun relayViews(page: Page) = views(page.activity.findViewById<ViewGroup>(android.R.id.content))

    @Test
    fun sessionMirrorsTheWebViewTakesInputAndCommandsAndTheOperatorStopsIt() {
        val page = session()
        val frame = backend.frames.first()
        assertEquals("session-1", frame.getString("sessionId"))
        // A frame has the WebView's own size, and its data begins with the JPEG start marker FF
        // D8.
        assertEquals(listOf(page.web.width, page.web.height), listOf(frame.getInt("width"), frame.getInt("height")))
        assertTrue(android.util.Base64.decode(frame.getString("jpeg"), 0).let { it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() })

        val touches = mutableListOf<Int>()
        page.web.setOnTouchListener { _, event -> touches += event.actionMasked; false }
        // x and y are fractions of the frame's viewport, and one tap must arrive as a down and
        // then an up.
        backend.send(deviceId, "remote:input", JSONObject().put("sessionId", "session-1").put("viewportId", frame.getString("viewportId"))
            .put("type", "tap").put("x", 0.25).put("y", 0.5))
        until("the tap") { touches.size == 2 }
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches)

        assertEquals(true, command("reload").getBoolean("ok"))
        assertEquals(1, shadowOf(page.web).reloadInvocations)
        // A command the app does not know is answered with ok false.
        assertEquals(false, command("format").getBoolean("ok"))

        checkNotNull(stopButton(page)).performClick()
        until("the stop") { backend.stops.isNotEmpty() }
        // The operator's stop sends exactly the session id and reason operator, and the button
        // goes away.
        assertEquals(JSONObject().put("sessionId", "session-1").put("reason", "operator").toString(), backend.stops.single().toString())
        assertEquals(null, stopButton(page))
    }

    @Test
    fun leavingTheScreenEndsTheSessionUnlessASystemPromptIsOpen() {
        val page = session()
        // While a system prompt is open, leaving the screen does not end the session; once it is
        // closed, the next stop ends it with reason background.
        val prompt = page.activity.beginPrinterSystemInteraction()
        page.controller.pause().stop()
        page.controller.restart().resume()
        assertTrue(backend.stops.isEmpty())
        prompt.close()
        page.controller.pause().stop()
        until("the stop") { backend.stops.isNotEmpty() }
        assertEquals("background", backend.stops.single().getString("reason"))
    }
}
