package com.lannelio.indooratlas.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import com.lannelio.indooratlas.permissions.launchOnce
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** enabled is true when the user agreed to turn Bluetooth on. */
data class BluetoothEnableResult(val enabled: Boolean)

/** Asks the user to turn Bluetooth on, through the registry of a caller that is already started. */
class BluetoothEnableGateway(
    private val registryOwner: ActivityResultRegistryOwner,
    private val owner: LifecycleOwner
) {

    @MainThread
    suspend fun requestEnable(): BluetoothEnableResult = suspendCancellableCoroutine { cont ->
        val cancel = start { if (cont.isActive) cont.resume(it) }
        cont.invokeOnCancellation { cancel() }
    }

    @MainThread
    fun requestEnable(callback: (BluetoothEnableResult) -> Unit) {
        start(callback)
    }

    // A destroyed owner answers not enabled.
    private fun start(callback: (BluetoothEnableResult) -> Unit): () -> Unit =
        registryOwner.launchOnce(
            owner, ActivityResultContracts.StartActivityForResult(), Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        ) { callback(BluetoothEnableResult(it?.resultCode == Activity.RESULT_OK)) }
}
