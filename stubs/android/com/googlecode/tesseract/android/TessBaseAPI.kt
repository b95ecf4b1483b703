// Stand-in for the on-device Tesseract OCR engine (com.googlecode.tesseract.android.TessBaseAPI),
// whose Android builds are not served by the registries here. Called members only: it hands the
// image to Debian's `tesseract` program (installed by .ci/run), which does the reading, with the
// machine's own trained data for the language; dataPath is where a device keeps it.
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.TimeUnit

class TessBaseAPI {
    private var language: String? = null
    private var image: File? = null

    fun init(dataPath: String, language: String): Boolean {
        this.language = language
        return runCatching { ProcessBuilder("tesseract", "--version").redirectErrorStream(true).start().waitFor() == 0 }.getOrDefault(false)
    }

    fun setImage(bitmap: Bitmap) {
        val file = image ?: File.createTempFile("ocr-frame", ".png").also { image = it }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The text in the last image, one line a line; empty when the engine can't read it. */
    fun getUTF8Text(): String {
        val frame = checkNotNull(image) { "No image set" }
        val process = ProcessBuilder("tesseract", frame.absolutePath, "stdout", "-l", checkNotNull(language) { "Not initialized" }, "--psm", "11")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val text = process.inputStream.bufferedReader().use { it.readText() }
        return if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) text else ""
    }

    fun recycle() {
        image?.delete()
        image = null
    }
}
