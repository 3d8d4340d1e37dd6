package com.lannelio.indooratlas.permissions

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import kotlin.coroutines.resume

/** Asks for permissions through the registry of a caller that is already started. */
class RegistryPermissionGateway(
    private val registryOwner: ActivityResultRegistryOwner,
    private val owner: LifecycleOwner
) {

    @MainThread
    suspend fun request(perms: Array<String>): PermissionResult = suspendCancellableCoroutine { cont ->
        val cancel = start(perms) { if (cont.isActive) cont.resume(it) }
        cont.invokeOnCancellation { cancel() }
    }

    @MainThread
    fun request(perms: Array<String>, callback: (PermissionResult) -> Unit) {
        start(perms, callback)
    }

    private fun start(perms: Array<String>, callback: (PermissionResult) -> Unit): () -> Unit {
        if (perms.isEmpty()) {
            callback(PermissionResult(true, emptyList(), emptyList()))
            return {}
        }
        // A registry owner offers no rationale check, so permanentlyDenied stays empty. A destroyed
        // owner answers not granted with empty lists.
        return registryOwner.launchOnce(owner, ActivityResultContracts.RequestMultiplePermissions(), perms) { map ->
            val denied = map?.filterValues { !it }?.keys?.toList() ?: emptyList()
            callback(PermissionResult(map != null && denied.isEmpty(), denied, emptyList()))
        }
    }
}

/**
 * Registers [contract] under a key of its own and launches it with [input]. [callback] gets the answer once,
 * or null when [owner] is destroyed first; either unregisters. Returns a call that unregisters without an answer.
 */
@MainThread
internal fun <I, O> ActivityResultRegistryOwner.launchOnce(
    owner: LifecycleOwner,
    contract: ActivityResultContract<I, O>,
    input: I,
    callback: (O?) -> Unit
): () -> Unit {
    lateinit var launcher: ActivityResultLauncher<I>
    lateinit var observer: LifecycleEventObserver
    var done = false
    fun finish(answer: Boolean, result: O?) {
        if (done) return
        done = true
        launcher.unregister()
        owner.lifecycle.removeObserver(observer)
        if (answer) callback(result)
    }
    launcher = activityResultRegistry.register("lannelio-" + UUID.randomUUID(), contract) { finish(true, it) }
    observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) finish(true, null) }
    owner.lifecycle.addObserver(observer)
    launcher.launch(input)
    return { finish(false, null) }
}
