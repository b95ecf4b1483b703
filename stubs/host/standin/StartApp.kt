// The app's start under Robolectric, its host here (no device or emulator): it launches
// MainActivity as a first start would, answers the Backend prompt with the stand-in backend's
// address, prints what the screen shows and opens each menu dialog, saving a picture of each
// under target/screens. Run it with the README's start command.
package standin

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.priteria.scanner.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        val backend = StandInBackend.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prompt = ShadowDialog.getLatestDialog()
        show("First start", prompt)
        prompt.findViewById<View>(android.R.id.content).let(::fields).first().setText(backend.address)
        (prompt as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val web = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as WebView
        println("Screen: a WebView showing ${shadowOf(web).lastLoadedUrl}")
        save(activity.window.decorView, "main")
        val menu = org.robolectric.fakes.RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        println("Menu: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title.toString() })
        for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            if (item.title.toString() == "Backend") continue
            activity.onOptionsItemSelected(item)
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog()
            show(item.title.toString(), dialog)
            dialog.dismiss()
        }
        activity.finish()
        println("Pictures of the screen: ${screens.absolutePath}")
    }

    private fun show(name: String, dialog: Dialog) {
        println("Dialog \"$name\": " + texts(dialog.window!!.decorView).joinToString(" | "))
        save(dialog.window!!.decorView, name.replace(Regex("[^A-Za-z]+"), "-").lowercase())
    }

    private fun fields(view: View): List<EditText> =
        if (view is EditText) listOf(view) else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { fields(group.getChildAt(it)) } }.orEmpty()

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ListView -> (0 until view.count).map { "[${view.adapter.getItem(it)}]" }
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(view: View, name: String) {
        val width = view.width.takeIf { it > 0 } ?: 480
        val height = view.height.takeIf { it > 0 } ?: 800
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
