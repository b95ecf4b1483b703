// Stand-in label printers for runs under Robolectric, set up through Robolectric's own Bluetooth
// shadows: a BLE printer that connects, offers the print service and acknowledges each write, and
// RFCOMM sockets whose output a run reads. Neither is the printer's firmware: they keep the bytes
// they get.
package standin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanResult
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket

object StandInPrinters {
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /** Bluetooth on, and the app allowed to scan and connect. */
    fun enableBluetooth() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }

    /** A BLE printer named [name] at [address], offering [service] with the writer [writer]. */
    class Ble(
        address: String,
        name: String,
        service: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
        writer: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
    ) {
        private val bytes = ByteArrayOutputStream()
        val device: BluetoothDevice = adapter.getRemoteDevice(address)
        @Volatile var connections = 0
            private set

        init {
            shadowOf(device).setName(name)
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
            shadowOf(device).setGattConnectionInterceptor { gatt ->
                connections++
                val shadow = shadowOf(gatt)
                val app = shadow.gattCallback
                // Keeps each acknowledged write before the app hears of it.
                shadow.setGattCallback(object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
                    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
                    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
                    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                        synchronized(bytes) { bytes.write(c.value) }
                        app.onCharacteristicWrite(g, c, status)
                    }
                })
                shadow.addDiscoverableService(BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                    addCharacteristic(BluetoothGattCharacteristic(writer, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
                })
                shadow.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            }
        }

        /** What the printer received, in order. */
        val received: ByteArray get() = synchronized(bytes) { bytes.toByteArray() }

        /** Makes the printer show up in BLE scans. */
        fun advertise() = shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
    }
}

/** RFCOMM sockets whose output is kept for the run to read (the last opened is [last]). */
@Implements(BluetoothSocket::class)
class RfcommSocket : ShadowBluetoothSocket() {
    private val output = ByteArrayOutputStream()
    val received: ByteArray get() = synchronized(output) { output.toByteArray() }

    init { opened += this }

    @Implementation
    override fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = synchronized(output) { output.write(b) }
        override fun write(b: ByteArray, off: Int, len: Int) = synchronized(output) { output.write(b, off, len) }
    }

    companion object {
        val opened = CopyOnWriteArrayList<RfcommSocket>()
        val last get() = opened.last()
    }
}
