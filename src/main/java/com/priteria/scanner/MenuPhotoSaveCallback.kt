/*
 * Handles the save result of a menu photo. It unbinds the capture use case and clears the
 * activity's menuPhotoTaking flag on both success and failure.
 */
package com.priteria.scanner

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File

class MenuPhotoSaveCallback(
    private val activity: MainActivity,
    private val showPreview: Boolean,
    private val photoFile: File,
    private val cameraLabel: String,
    private val requestId: String,
    private val provider: ProcessCameraProvider,
    private val imageCapture: ImageCapture,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // Unbinding is wrapped so that an exception there cannot stop the flag reset or the
        // upload.
        runCatching { provider.unbind(imageCapture) }
        activity.menuPhotoTaking = false
        if (showPreview) {
            activity.showMenuPhotoDialog(photoFile, cameraLabel)
        }
        // The last argument is true only when no preview dialog was shown; the upload runs in both
        // cases.
        activity.uploadMenuPhoto(photoFile, cameraLabel, requestId, !showPreview)
    }

    override fun onError(exception: ImageCaptureException) {
        runCatching { provider.unbind(imageCapture) }
        activity.menuPhotoTaking = false
        Log.e("MenuPhoto", "Photo capture failed", exception)
        activity.showStatus("Photo capture failed.")
        activity.beep("error")
    }
}
