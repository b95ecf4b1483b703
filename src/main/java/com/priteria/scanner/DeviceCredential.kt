package com.priteria.scanner

import android.content.Context

/** The credential the backend issued when this device was paired, kept per backend. */
class DeviceCredential(context: Context) {
    private val prefs = context.getSharedPreferences("device-credential", Context.MODE_PRIVATE)

    fun save(backend: String, credential: String) {
        check(prefs.edit().putString(backend, credential).commit()) { "Could not save device credential" }
    }

    fun get(backend: String): String? = prefs.getString(backend, null)
}
