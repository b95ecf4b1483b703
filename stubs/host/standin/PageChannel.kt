// Stand-in for the web page's side of the WebView message channel, for runs under Robolectric,
// which has no WebView engine and no androidx.webkit support. Shadows of WebViewFeature and
// WebViewCompat.addWebMessageListener keep the listeners the app adds, so a run posts a message
// as the page would (post), and a WebView shadow keeps every script the app evaluates, so the run
// reads the replies the page would get (events); it also gives the WebView the size its parent
// offers, as the engine Robolectric lacks would.
package standin

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.Collections
import java.util.WeakHashMap
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        private val listeners = WeakHashMap<WebView, MutableMap<String, Pair<Set<String>, WebViewCompat.WebMessageListener>>>()

        @JvmStatic @Implementation
        fun addWebMessageListener(web: WebView, name: String, rules: Set<String>, listener: WebViewCompat.WebMessageListener) {
            val named = listeners.getOrPut(web) { mutableMapOf() }
            require(name !in named) { "$name is already registered" }
            named[name] = rules to listener
        }

        /**
         * Posts data to the page object [name] from [source] (the page's address by default); a
         * source outside the listener's origin rules reaches no listener, as in a WebView.
         */
        fun post(web: WebView, name: String, data: String, source: String = web.url.orEmpty()) {
            val (rules, listener) = listeners[web]?.get(name) ?: error("No page object $name")
            val origin = Uri.parse(source).let { "${it.scheme}://${it.authority}" }
            if (origin !in rules) return
            listener.onPostMessage(web, WebMessageCompat(data), Uri.parse(source), true, object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) = Unit
                override fun postMessage(message: ByteArray) = Unit
            })
        }
    }
}

@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    @RealObject lateinit var real: WebView

    /** Takes the size its parent offers, as a WebView's engine does; Robolectric's has none. */
    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) {
        View::class.java.getDeclaredMethod("setMeasuredDimension", Int::class.java, Int::class.java).apply { isAccessible = true }
            .invoke(real, View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec))
    }

    /** Keeps the frame its parent lays it out in (WebView hands that to its engine). */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, real).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface ViewFrame {
        @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    /** The details of the CustomEvents named [event] that the app dispatched to the page. */
    fun events(event: String): List<JSONObject> = synchronized(scripts) {
        scripts.mapNotNull { script ->
            Regex("new CustomEvent\\('${Regex.escape(event)}',\\{detail:(.*)\\}\\)\\);?$", RegexOption.DOT_MATCHES_ALL)
                .find(script)?.let { JSONObject(it.groupValues[1]) }
        }
    }
}
