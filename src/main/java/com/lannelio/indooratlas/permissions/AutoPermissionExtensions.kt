package com.lannelio.indooratlas.permissions

import androidx.activity.result.ActivityResultRegistryOwner
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.lannelio.indooratlas.LanneLioIndoorAtlasLocationProvider
import com.lannelio.indooratlas.bluetooth.BluetoothEnableGateway
import com.lannelio.indooratlas.bluetooth.BluetoothUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspend: ensures permissions and starts updates.
 * If Bluetooth is disabled, calls onBluetoothDisabled but continues with location updates.
 * This can be called from any thread, but the operation is performed on the main thread.
 */
@AnyThread
suspend fun LanneLioIndoorAtlasLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    activity: FragmentActivity,
    onDenied: (denied: List<String>, permanentlyDenied: List<String>) -> Unit = { _, _ -> },
    onError: (Throwable) -> Unit = {},
    onBluetoothDisabled: () -> Unit = {}
) {
    // Runs on the calling thread. Only the permission request and the Bluetooth step are moved to
    // the main thread.
    val missing = missingPermissions()
    if (missing.isEmpty()) {
        // Ensure Bluetooth check runs on main thread
        withContext(Dispatchers.Main.immediate) {
            checkBluetoothAndStart(owner, activity, onError, onBluetoothDisabled)
        }
        return
    }
    // Main.immediate skips a re-dispatch when the caller is already on the main thread. The
    // suspension lasts until the permission dialog returns a result.
    val res = withContext(Dispatchers.Main.immediate) {
        PermissionHostFragment.obtain(activity).request(missing.toTypedArray())
    }
    // Once withContext returns, execution is back on the caller's context, so onDenied runs there
    // and not necessarily on the main thread. A denial skips both the Bluetooth check and
    // startUpdatingLocation.
    if (!res.granted) {
        onDenied(res.denied, res.permanentlyDenied)
        return
    }
    // Ensure Bluetooth check runs on main thread
    withContext(Dispatchers.Main.immediate) {
        checkBluetoothAndStart(owner, activity, onError, onBluetoothDisabled)
    }
}

/**
 * Suspend: ensures permissions and starts updates with registry-based API.
 * If Bluetooth is disabled, calls onBluetoothDisabled but continues with location updates.
 * This can be called from any thread, but the operation is performed on the main thread.
 */
@AnyThread
suspend fun LanneLioIndoorAtlasLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    registryOwner: ActivityResultRegistryOwner,
    onDenied: (denied: List<String>) -> Unit = { _ -> },
    onError: (Throwable) -> Unit = {},
    onBluetoothDisabled: () -> Unit = {}
) {
    val missing = missingPermissions()
    if (missing.isEmpty()) {
        // Ensure Bluetooth check runs on main thread
        withContext(Dispatchers.Main.immediate) {
            checkBluetoothAndStart(owner, registryOwner, onError, onBluetoothDisabled)
        }
        return
    }
    // A new gateway is created for each call that finds missing permissions.
    val gateway = RegistryPermissionGateway(registryOwner, owner)
    val res = withContext(Dispatchers.Main.immediate) {
        gateway.request(missing.toTypedArray())
    }
    // This variant reports only the denied list. It has no permanently-denied split like the
    // fragment-host variant.
    if (!res.granted) {
        onDenied(res.denied)
        return
    }
    // Ensure Bluetooth check runs on main thread
    withContext(Dispatchers.Main.immediate) {
        checkBluetoothAndStart(owner, registryOwner, onError, onBluetoothDisabled)
    }
}

/**
 * Callback: ensures permissions and starts updates.
 * If Bluetooth is disabled, calls onBluetoothDisabled but continues with location updates.
 */
@JvmOverloads
@MainThread
fun LanneLioIndoorAtlasLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    activity: FragmentActivity,
    onStarted: () -> Unit = {},
    onDenied: (denied: List<String>, permanentlyDenied: List<String>) -> Unit = { _, _ -> },
    onError: (Throwable) -> Unit = {},
    onBluetoothDisabled: () -> Unit = {}
) {
    val missing = missingPermissions()
    if (missing.isEmpty()) {
        checkBluetoothAndStartCallback(owner, activity, onStarted, onError, onBluetoothDisabled)
        return
    }
    // The result arrives asynchronously. On denial only onDenied is called; onStarted and onError
    // are not.
    PermissionHostFragment.obtain(activity).request(missing.toTypedArray()) { res ->
        if (!res.granted) {
            onDenied(res.denied, res.permanentlyDenied)
        } else {
            checkBluetoothAndStartCallback(owner, activity, onStarted, onError, onBluetoothDisabled)
        }
    }
}

/**
 * Callback: ensures permissions and starts updates with registry-based API.
 * If Bluetooth is disabled, calls onBluetoothDisabled but continues with location updates.
 */
@JvmOverloads
@MainThread
fun LanneLioIndoorAtlasLocationProvider.startWithAutoPermissions(
    owner: LifecycleOwner,
    registryOwner: ActivityResultRegistryOwner,
    onStarted: () -> Unit = {},
    onDenied: (denied: List<String>) -> Unit = { _ -> },
    onError: (Throwable) -> Unit = {},
    onBluetoothDisabled: () -> Unit = {}
) {
    val missing = missingPermissions()
    if (missing.isEmpty()) {
        checkBluetoothAndStartCallback(owner, registryOwner, onStarted, onError, onBluetoothDisabled)
        return
    }
    val gateway = RegistryPermissionGateway(registryOwner, owner)
    gateway.request(missing.toTypedArray()) { res ->
        if (!res.granted) {
            onDenied(res.denied)
        } else {
            checkBluetoothAndStartCallback(owner, registryOwner, onStarted, onError, onBluetoothDisabled)
        }
    }
}

@MainThread
private suspend fun LanneLioIndoorAtlasLocationProvider.checkBluetoothAndStart(
    owner: LifecycleOwner,
    activity: FragmentActivity,
    onError: (Throwable) -> Unit,
    onBluetoothDisabled: () -> Unit
) {
    // Bluetooth is checked only after every permission is granted. On a device without Bluetooth
    // no prompt is shown and onBluetoothDisabled is never called.
    if (BluetoothUtils.isBluetoothSupported(activity) && !BluetoothUtils.isBluetoothEnabled(activity)) {
        val gateway = BluetoothEnableGateway(activity, owner)
        // Suspends until the user answers the enable prompt, so location updates start only after
        // that answer.
        val result = gateway.requestEnable()
        // onBluetoothDisabled always runs before startUpdatingLocation, and the location start
        // follows either answer.
        if (!result.enabled) {
            // Bluetooth disabled: continue anyway, just notify about it
            onBluetoothDisabled()
        }
    }
    // Start location updates regardless of BT state
    startUpdatingLocation(owner, onError = onError)
}

@MainThread
private suspend fun LanneLioIndoorAtlasLocationProvider.checkBluetoothAndStart(
    owner: LifecycleOwner,
    registryOwner: ActivityResultRegistryOwner,
    onError: (Throwable) -> Unit,
    onBluetoothDisabled: () -> Unit
) {
    // A registry owner need not be a Context, so the support and enabled checks use appContext
    // here instead of an activity.
    if (BluetoothUtils.isBluetoothSupported(appContext) && !BluetoothUtils.isBluetoothEnabled(appContext)) {
        val gateway = BluetoothEnableGateway(registryOwner, owner)
        val result = gateway.requestEnable()
        if (!result.enabled) {
            // Bluetooth disabled: continue anyway, just notify about it
            onBluetoothDisabled()
        }
    }
    // Start location updates regardless of BT state
    startUpdatingLocation(owner, onError = onError)
}

@MainThread
private fun LanneLioIndoorAtlasLocationProvider.checkBluetoothAndStartCallback(
    owner: LifecycleOwner,
    activity: FragmentActivity,
    onStarted: () -> Unit,
    onError: (Throwable) -> Unit,
    onBluetoothDisabled: () -> Unit
) {
    if (BluetoothUtils.isBluetoothSupported(activity) && !BluetoothUtils.isBluetoothEnabled(activity)) {
        val gateway = BluetoothEnableGateway(activity, owner)
        // The location start waits inside the result callback. Both branches end in
        // startUpdatingLocation, so onStarted is reached through it whatever the Bluetooth answer.
        gateway.requestEnable { result ->
            if (!result.enabled) {
                // Bluetooth disabled: continue anyway, just notify about it
                onBluetoothDisabled()
            }
            // Start location updates regardless of BT state
            startUpdatingLocation(owner, onStarted, onError)
        }
    } else {
        // Start location updates regardless of BT state
        startUpdatingLocation(owner, onStarted, onError)
    }
}

@MainThread
private fun LanneLioIndoorAtlasLocationProvider.checkBluetoothAndStartCallback(
    owner: LifecycleOwner,
    registryOwner: ActivityResultRegistryOwner,
    onStarted: () -> Unit,
    onError: (Throwable) -> Unit,
    onBluetoothDisabled: () -> Unit
) {
    if (BluetoothUtils.isBluetoothSupported(appContext) && !BluetoothUtils.isBluetoothEnabled(appContext)) {
        val gateway = BluetoothEnableGateway(registryOwner, owner)
        gateway.requestEnable { result ->
            if (!result.enabled) {
                // Bluetooth disabled: continue anyway, just notify about it
                onBluetoothDisabled()
            }
            // Start location updates regardless of BT state
            startUpdatingLocation(owner, onStarted, onError)
        }
    } else {
        // Start location updates regardless of BT state
        startUpdatingLocation(owner, onStarted, onError)
    }
}
