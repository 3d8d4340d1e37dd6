package com.lannelio.indooratlas.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

object BluetoothUtils {

    private fun adapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** The device has a Bluetooth adapter. */
    fun isBluetoothSupported(context: Context): Boolean = adapter(context) != null

    /** The device's Bluetooth adapter is on. */
    @SuppressLint("MissingPermission")
    fun isBluetoothEnabled(context: Context): Boolean = adapter(context)?.isEnabled == true
}
