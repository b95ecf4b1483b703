/*
 * Receives the CameraX save result for a Brinell capture: on success it hands the payload, saved
 * photo and an annotated rendering to the activity's upload; on failure it re-enables the buttons
 * and signals an error.
 */
package com.priteria.scanner

import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File
import org.json.JSONObject

class BrinellImageSaveCallback(
    private val status: TextView,
    private val activity: MainActivity,
    private val photoFile: File,
    private val payload: JSONObject,
    private val captureButton: Button,
    private val cancelButton: Button,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        status.text = "Uploading..."
        // The annotated image uses the activity's brinellLastMetric as read when the save
        // finishes.
        activity.uploadBrinellCapture(
            payload,
            photoFile,
            activity.buildAnnotatedBrinellImage(photoFile, payload, activity.brinellLastMetric),
            status,
            captureButton,
            cancelButton,
        )
    }

    override fun onError(exception: ImageCaptureException) {
        // Clearing the auto-capture flag lets a later capture start again.
        activity.brinellAutoCaptureStarted = false
        Log.e("BrinellScanner", "Capture failed", exception)
        status.text = "Capture failed. Try again."
        captureButton.isEnabled = true
        cancelButton.isEnabled = true
        activity.beep("error")
    }
}
