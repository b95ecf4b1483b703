// Stand-in for CameraX's core classes (androidx.camera.core), which are served only as AARs that
// need a real camera service. Called members only. The stand-in camera is ProcessCameraProvider's
// (androidx.camera.lifecycle): its pictures and analysis frames come from the image a run puts
// before the lens (StandInCamera.scene), a plain solid image otherwise.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** What a run puts before the stand-in lenses, and whether the next picture fails. */
object StandInCamera {
    val scene = mutableMapOf<Int, Bitmap>()
    @Volatile var failNextPicture = false

    internal fun picture(lens: Int): Bitmap = scene[lens]?.copy(Bitmap.Config.ARGB_8888, false)
        ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    }
}

abstract class UseCase {
    @Volatile internal var lens: Int? = null
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}

/** A frame of the scene: plane 0 holds its luminance, one byte a pixel, as a camera's Y plane. */
internal class SceneFrame(private val bitmap: Bitmap, private val closed: () -> Unit) : ImageProxy {
    override val width get() = bitmap.width
    override val height get() = bitmap.height
    override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
    override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.allocate(bitmap.width * bitmap.height).also { luminance ->
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            pixels.forEach { luminance.put(((299 * (it shr 16 and 255) + 587 * (it shr 8 and 255) + 114 * (it and 255)) / 1000).toByte()) }
            luminance.rewind()
        }
        override val rowStride get() = bitmap.width
        override val pixelStride = 1
    })
    override fun toBitmap(): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    override fun close() = closed()
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    class Builder { fun build() = ImageCapture() }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) { fun build() = OutputFileOptions(file) }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Saves the scene before the bound lens as a JPEG file, off the caller's thread. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        Thread {
            val result = runCatching {
                val lens = checkNotNull(lens) { "Camera is not bound" }
                check(!StandInCamera.failNextPicture) { "Camera failed" }
                val picture = StandInCamera.picture(lens)
                options.file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                OutputFileResults(Uri.fromFile(options.file))
            }
            StandInCamera.failNextPicture = false
            executor.execute {
                result.onSuccess(callback::onImageSaved).onFailure {
                    callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, it.message ?: "Capture failed", it))
                }
            }
        }.start()
    }

    companion object { const val ERROR_CAPTURE_FAILED = 2 }
}

class ImageAnalysis private constructor() : UseCase() {
    class Builder { fun build() = ImageAnalysis() }

    fun interface Analyzer { fun analyze(image: ImageProxy) }

    @Volatile private var running: Thread? = null

    /** Hands the analyzer one frame of the scene at a time, the next once the last is closed. */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        clearAnalyzer()
        val thread = Thread {
            val self = Thread.currentThread()
            try {
                while (running === self) {
                    val lens = lens
                    if (lens == null) { Thread.sleep(50); continue }
                    val done = java.util.concurrent.CountDownLatch(1)
                    executor.execute { analyzer.analyze(SceneFrame(StandInCamera.picture(lens)) { done.countDown() }) }
                    done.await()
                    Thread.sleep(30)
                }
            } catch (_: InterruptedException) {
            }
        }
        // Set before the thread starts, since the thread runs only while it is the current one.
        running = thread
        thread.isDaemon = true
        thread.start()
    }

    fun clearAnalyzer() {
        running?.interrupt()
        running = null
    }
}

interface CameraControl {
    fun enableTorch(torch: Boolean)
    fun setTorchStrengthLevel(level: Int)
}

interface CameraInfo {
    fun hasFlashUnit(): Boolean
    val isTorchStrengthSupported: Boolean
    val maxTorchStrengthLevel: Int
}

/** The bound camera; the back one has a torch of five strength levels, the front none. */
class Camera internal constructor(lens: Int) {
    @Volatile var torchLevel = 0
        private set
    val cameraInfo = object : CameraInfo {
        override fun hasFlashUnit() = lens == CameraSelector.LENS_FACING_BACK
        override val isTorchStrengthSupported get() = hasFlashUnit()
        override val maxTorchStrengthLevel get() = if (hasFlashUnit()) 5 else 1
    }
    val cameraControl = object : CameraControl {
        override fun enableTorch(torch: Boolean) { torchLevel = if (torch && cameraInfo.hasFlashUnit()) 1 else 0 }
        override fun setTorchStrengthLevel(level: Int) { torchLevel = level.coerceIn(0, cameraInfo.maxTorchStrengthLevel) }
    }
}
