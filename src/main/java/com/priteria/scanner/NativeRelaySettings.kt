/*
 * Shows a dialog for device pairing and USB serial relay settings. Pair Device posts the pairing
 * code and device id to the backend on a background thread. It saves the returned credential, then
 * restarts the relay service on the UI thread. The form fields are prefilled from
 * SharedPreferences kept per backend. Save Changes passes the values as JSON to the running
 * service's configure method.
 */
package com.priteria.scanner

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object NativeRelaySettings {

    /**
     * Adds a label and then an EditText to the layout, and returns the EditText so its text can be
     * read later.
     */
    private fun field(
        layout: LinearLayout,
        activity: Activity,
        label: String,
        value: String
    ) = EditText(activity).also {
        layout.addView(TextView(activity).apply { text = label })
        it.setText(value)
        layout.addView(it)
    }

    fun show(activity: Activity, backend: String, deviceId: String) {
        // A non-https backend is rejected before anything is built; the pairing connection is cast
        // to HttpsURLConnection, which only an https URL yields.
        if (!backend.startsWith("https://")) {
            Toast.makeText(activity, "HTTPS Backend Required", Toast.LENGTH_LONG).show()
            return
        }
        // The preferences file is keyed by the backend's hashCode, so each backend has its own
        // stored relay values.
        val store = activity.getSharedPreferences("native-relay-${backend.hashCode()}", Context.MODE_PRIVATE)
        val outer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(30, 20, 30, 20)
        }
        val code = field(outer, activity, "Pairing Code", "")
        outer.addView(Button(activity).apply {
            text = "Pair Device"
            setOnClickListener {
                // The code is read on the UI thread when clicked; network I/O then runs on a new
                // thread, because Android forbids it on the main thread.
                val pairingCode = code.text.toString().trim()
                Thread {
                    val result = runCatching {
                        val connection = URL("$backend/api/native-device/pair")
                            .openConnection() as HttpsURLConnection
                        try {
                            connection.apply {
                                // Redirects are not followed, so a 3xx response falls into the
                                // non-2xx branch and fails.
                                instanceFollowRedirects = false
                                requestMethod = "POST"
                                connectTimeout = 15000
                                readTimeout = 15000
                                doOutput = true
                                setRequestProperty("Content-Type", "application/json")
                            }
                            connection.outputStream.use { stream ->
                                stream.write(
                                    JSONObject()
                                        .put("code", pairingCode)
                                        .put("deviceId", deviceId)
                                        .toString()
                                        .toByteArray()
                                )
                            }
                            // Any status outside 200..299 throws "Pairing Failed", which
                            // runCatching captures and the toast shows.
                            val body = if (connection.responseCode in 200..299) {
                                connection.inputStream.bufferedReader().use { it.readText() }
                            } else throw IllegalArgumentException("Pairing Failed")
                            // A response without a "credential" string throws a JSONException,
                            // which is reported through the failure toast.
                            val response = JSONObject(body)
                            DeviceCredential(activity).save(backend, response.getString("credential"))
                        } finally {
                            // Disconnect runs on success and on every thrown failure.
                            connection.disconnect()
                        }
                    }
                    // Results go back to the UI thread, because toasts and service calls below
                    // touch the activity.
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            if (result.isSuccess) "Device Paired"
                            else result.exceptionOrNull()?.message ?: "Pairing Failed",
                            Toast.LENGTH_LONG
                        ).show()
                        if (result.isSuccess) {
                            // Any running relay service is stopped first, so the start below
                            // creates a new instance with this backend and deviceId as extras.
                            activity.stopService(Intent(activity, NativeRelayService::class.java))
                            // The activity must still be live and NativeRelayService.remote must
                            // be set; this flag goes to RelayStartAttempt.run.
                            val visible = !activity.isFinishing && !activity.isDestroyed &&
                                NativeRelayService.remote != null
                            val started = RelayStartAttempt.run(visible) {
                                activity.startService(
                                    Intent(activity, NativeRelayService::class.java)
                                        .putExtra("backend", backend)
                                        .putExtra("deviceId", deviceId)
                                )
                            }
                            // Any result other than STARTED leaves pairing in place and tells the
                            // user to return to the app.
                            if (started != RelayStartAttempt.Result.STARTED) {
                                Toast.makeText(
                                    activity,
                                    "Device paired. Return to the app to start the relay.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }.start()
            }
        })
        val status = TextView(activity).apply {
            // The status is read once, when the dialog is built, and is not refreshed after
            // pairing.
            text = NativeRelayService.current?.status ?: "Not Paired"
        }
        outer.addView(status)
        val enabled = Switch(activity).apply {
            text = "USB Serial Relay"
            // With nothing stored, the defaults are relay off, 9600 baud, 8 data bits, 1 stop bit,
            // parity 0 and CRLF.
            isChecked = store.getBoolean("enabled", false)
        }
        outer.addView(enabled)
        val station = field(outer, activity, "Tester Station ID", store.getString("stationId", "") ?: "")
        val baud = field(outer, activity, "Baud Rate", store.getInt("baudRate", 9600).toString())
        val data = field(outer, activity, "Data Bits", store.getInt("dataBits", 8).toString())
        val stop = field(outer, activity, "Stop Bits", store.getInt("stopBits", 1).toString())
        val parity = field(
            outer,
            activity,
            "Parity (0 None, 1 Odd, 2 Even, 3 Mark, 4 Space)",
            store.getInt("parity", 0).toString()
        )
        val delimiter = field(
            outer,
            activity,
            "Delimiter (CR, LF, CRLF)",
            store.getString("delimiter", "CRLF") ?: "CRLF"
        )
        val valueExpression = field(
            outer,
            activity,
            "Value Regex (Optional)",
            store.getString("valueRegex", "") ?: ""
        )
        // Lists the attached USB devices as vendorId:productId, deduplicated, in the label as
        // hints; the entered adapterId is not checked against them here.
        val adapters = activity.getSystemService(UsbManager::class.java)
            .deviceList.values.map { "${it.vendorId}:${it.productId}" }.distinct()
        val adapter = field(
            outer,
            activity,
            "Adapter Vendor:Product (${adapters.joinToString()})",
            store.getString("adapterId", "") ?: ""
        )
        // The positive button gets a null listener here and a real one in onShowListener, so the
        // dialog stays open when saving fails.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("USB Relay And Remote Support")
            .setView(ScrollView(activity).apply { addView(outer) })
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save Changes", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                runCatching {
                    // Saving needs a running service; without one, the toast shows "Pair Device
                    // First".
                    val service = NativeRelayService.current
                        ?: throw IllegalStateException("Pair Device First")
                    service.configure(
                        JSONObject()
                            .put("enabled", enabled.isChecked)
                            .put("stationId", station.text.toString().trim())
                            .put("baudRate", baud.text.toString().toInt())
                            .put("dataBits", data.text.toString().toInt())
                            .put("stopBits", stop.text.toString().toInt())
                            .put("parity", parity.text.toString().toInt())
                            .put("delimiter", delimiter.text.toString().uppercase())
                            .put("adapterId", adapter.text.toString().trim())
                            .put("valueRegex", valueExpression.text.toString())
                    )
                }.onSuccess { dialog.dismiss() }
                    .onFailure {
                        // Falls back to "Invalid Configuration" when the exception carries no
                        // message.
                        Toast.makeText(activity, it.message ?: "Invalid Configuration", Toast.LENGTH_LONG).show()
                    }
            }
        }
        dialog.show()
    }
}
