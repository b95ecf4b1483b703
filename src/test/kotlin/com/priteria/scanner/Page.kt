package com.priteria.scanner

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import standin.PageWebView
import standin.ShadowWebViewCompat

/** The running app with [backend] kept, seen from its web page. */
class Page(backend: String, path: String = "/scan/receivingInspection") {
    init {
        RuntimeEnvironment.getApplication().getSharedPreferences("scanner", Context.MODE_PRIVATE)
            .edit().putString("backend", backend).commit()
    }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val web get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    init { web.loadUrl(backend + path) }

    /** Posts [request] to page object [name] with a new id, as the page's script does; returns the id. */
    fun post(name: String, request: JSONObject, source: String = web.url.orEmpty()): String {
        val id = UUID.randomUUID().toString()
        ShadowWebViewCompat.post(web, name, request.put("id", id).toString(), source)
        return id
    }

    /** Waits for the reply to [id] among the page's [event] events, running the main looper. */
    fun reply(event: String, id: String, seconds: Long = 30): JSONObject? {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Shadow.extract<PageWebView>(web).events(event).firstOrNull { it.optString("id") == id }?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    fun ask(name: String, event: String, request: JSONObject) = checkNotNull(reply(event, post(name, request))) { "No reply to $request" }
}

/** [view] and every view inside it. */
fun views(view: android.view.View): List<android.view.View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
