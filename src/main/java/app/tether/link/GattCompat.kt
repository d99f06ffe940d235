package app.tether.link

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.os.Build

/** The notification call that Android spells two ways. Choose one, keep the sync. */
internal object GattCompat {
    const val SUCCESS = 0
    const val FAILED = 3

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION") // the old notify path is the fallback below API 33
    fun notify(
        server: BluetoothGattServer,
        device: BluetoothDevice,
        c: BluetoothGattCharacteristic,
        value: ByteArray
    ): Int {
        // From API 33 the call returns a status code. Older versions return a boolean, mapped here
        // to SUCCESS or FAILED.
        if (Build.VERSION.SDK_INT >= 33) {
            return server.notifyCharacteristicChanged(device, c, false, value)
        }
        // The old call sends the characteristic's stored value, so the lock keeps another writer
        // from swapping it between the set and the notify.
        synchronized(c) {
            c.value = value
            return if (server.notifyCharacteristicChanged(device, c, false)) SUCCESS else FAILED
        }
    }
}
