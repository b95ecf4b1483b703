// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle): a plain camera with a
// back and a front lens that binds use cases to the stand-in scene of androidx.camera.core.
// Called members only; the owner is the activity the camera serves.
package androidx.camera.lifecycle

import android.app.Activity
import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = mutableSetOf<UseCase>()

    fun bindToLifecycle(owner: Activity, selector: CameraSelector, vararg useCases: UseCase): Camera {
        check(!owner.isDestroyed) { "Camera owner is destroyed" }
        useCases.forEach { it.lens = selector.lensFacing; bound += it }
        return Camera(selector.lensFacing)
    }

    fun unbind(vararg useCases: UseCase) = useCases.forEach(::release)

    fun unbindAll() = bound.toList().forEach(::release)

    private fun release(useCase: UseCase) {
        useCase.lens = null
        (useCase as? ImageAnalysis)?.clearAnalyzer()
        bound -= useCase
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            object : ListenableFuture<ProcessCameraProvider> {
                override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
                override fun cancel(mayInterruptIfRunning: Boolean) = false
                override fun isCancelled() = false
                override fun isDone() = true
                override fun get() = instance
                override fun get(timeout: Long, unit: TimeUnit) = instance
            }
    }
}
