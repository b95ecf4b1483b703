/*
 * An empty device admin receiver that keeps every DeviceAdminReceiver callback unchanged.
 */
package com.priteria.scanner

import android.app.admin.DeviceAdminReceiver

class ScannerDeviceAdminReceiver : DeviceAdminReceiver()
