/*
 * Runs runtime permission requests from a headless fragment through the Activity Result API and
 * delivers a PermissionResult either to a callback or by resuming a coroutine. obtain reuses the
 * fragment already tagged in the activity or attaches a new one. onCreate sets up the launcher, so
 * request needs the fragment created first. A single pending slot allows one request at a time and
 * is cleared after delivery, cancellation or destroy.
 */
package com.lannelio.indooratlas.permissions

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class PermissionHostFragment : Fragment() {

    companion object {
        private const val TAG = "LanneLioPermissionHost"

        @MainThread
        fun obtain(activity: FragmentActivity): PermissionHostFragment {
            val fm = activity.supportFragmentManager
            val existing = fm.findFragmentByTag(TAG)
            if (existing is PermissionHostFragment) return existing
            val created = PermissionHostFragment()
            // The synchronous commit makes a later obtain call find this instance by tag instead
            // of adding a second one.
            fm.beginTransaction().add(created, TAG).setReorderingAllowed(true).commitNowAllowingStateLoss()
            return created
        }
    }

    private lateinit var launcher: ActivityResultLauncher<Array<String>>
    /**
     * Non-null while a request is in flight; both request overloads refuse to start another.
     */
    private var pending: ((PermissionResult) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launcher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->
                val denied = map.filterValues { !it }.keys.toList()
                // Denied without rationale means the user chose "don't ask again".
                val permDenied = denied.filter { !shouldShowRequestPermissionRationale(it) }
                // For example, the result map {A=true, B=false} gives granted=false and
                // denied=[B], and B is also permanently denied when no rationale should be shown.
                val res = PermissionResult(
                    granted = denied.isEmpty(),
                    denied = denied,
                    permanentlyDenied = permDenied
                )
                pending?.invoke(res)
                pending = null
            }
    }

    override fun onDestroy() {
        // A caller still waiting when the fragment is destroyed gets a denied result with empty
        // lists, so a suspended request does not hang.
        pending?.let { cb ->
            pending = null
            cb(PermissionResult(false, emptyList(), emptyList()))
        }
        super.onDestroy()
    }

    @MainThread
    suspend fun request(perms: Array<String>): PermissionResult = suspendCancellableCoroutine { cont ->
        if (perms.isEmpty()) {
            // An empty array counts as granted without launching anything.
            cont.resume(PermissionResult(true, emptyList(), emptyList()))
            return@suspendCancellableCoroutine
        }
        check(pending == null) { "Permission request already in progress" }
        // The isActive check skips resuming a coroutine that was already cancelled.
        pending = { res ->
            if (cont.isActive) cont.resume(res)
        }
        launcher.launch(perms)
        // Cancelling only clears the slot, so a result that arrives later is dropped.
        cont.invokeOnCancellation { pending = null }
    }

    @MainThread
    fun request(perms: Array<String>, callback: (PermissionResult) -> Unit) {
        if (perms.isEmpty()) {
            callback(PermissionResult(true, emptyList(), emptyList()))
            return
        }
        check(pending == null) { "Permission request already in progress" }
        pending = callback
        launcher.launch(perms)
    }
}
