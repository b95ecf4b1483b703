/*
 * Inspects incoming broadcasts to help configure scanning. Each one received stores its action,
 * sender package and best barcode extra key in Ref holders owned by the caller, which can read the
 * latest values after onReceive. It enables each matching "use detected" button only when its
 * value is non-blank, then shows a summary with the sorted extra keys.
 */
package com.priteria.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BroadcastDiagnosticReceiver(
    private val activity: MainActivity,
    private val lastDiagnosticAction: Ref.ObjectRef<String>,
    private val lastDiagnosticPackage: Ref.ObjectRef<String>,
    private val lastDiagnosticKey: Ref.ObjectRef<String?>,
    private val useDetectedActionButton: Button,
    private val useDetectedPackageButton: Button,
    private val useDetectedKeyButton: Button,
    private val diagnosticStatus: TextView
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        // An intent without extras gives an empty key list, not null.
        val keys = bundle?.keySet()?.toList()?.sorted() ?: emptyList()
        val barcodeKey = activity.bestBarcodeExtraKey(intent)
        // On API 34 and later, sentFromPackage is tried first. When it is null, or on older
        // releases, the explicit target package is used, then the component's package, then an
        // empty string.
        val sourcePackage =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) sentFromPackage
            else null)
                ?: intent.`package`
                ?: intent.component?.packageName
                ?: ""
        lastDiagnosticAction.element = intent.action.orEmpty()
        lastDiagnosticPackage.element = sourcePackage
        lastDiagnosticKey.element = barcodeKey
        useDetectedActionButton.isEnabled = !lastDiagnosticAction.element.isNullOrBlank()
        useDetectedPackageButton.isEnabled = !lastDiagnosticPackage.element.isNullOrBlank()
        useDetectedKeyButton.isEnabled = !lastDiagnosticKey.element.isNullOrBlank()
        diagnosticStatus.text = buildString {
            append("Last broadcast\n")
            append("Action: ${lastDiagnosticAction.element.orEmpty()}\n")
            append("Package: ${lastDiagnosticPackage.element.orEmpty()}\n")
            append("Best barcode key: ${lastDiagnosticKey.element.orEmpty()}\n")
            append("Extras: ${keys.joinToString(", ")}")
        }
        activity.vibrate("neutral")
    }
}
