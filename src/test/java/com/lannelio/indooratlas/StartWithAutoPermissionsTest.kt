package com.lannelio.indooratlas

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.fragment.app.FragmentActivity
import com.lannelio.indooratlas.permissions.startWithAutoPermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartWithAutoPermissionsTest {

    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val fixes = mutableListOf<Pair<Double, Double>>()
    private val provider = LanneLioIndoorAtlasLocationProvider(activity) { fixes += it.latitude to it.longitude }
    private val allNeeded = provider.missingPermissions()
    private val bluetooth = shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter)
    private var started = false
    private var btDisabled = false

    init {
        bluetooth.setEnabled(true)
    }

    private fun grantAhead() = shadowOf(activity.application).grantPermissions(*allNeeded.toTypedArray())

    /** The user answers the permission dialog; granted ones are granted in the app too. */
    private fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) grantAhead()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user answers the Bluetooth prompt, which must be the activity started last. */
    private fun answerBluetooth(resultCode: Int) {
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.action)
        shadowOf(activity).receiveResult(prompt.intent, resultCode, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Simulates a GPS fix and tells whether it reached the app. */
    private fun fixReachesApp(): Boolean {
        val before = fixes.size
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 60.17; longitude = 24.94 }
        shadowOf(activity.getSystemService(LocationManager::class.java)!!).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
        return fixes.size > before && fixes.last() == 60.17 to 24.94
    }

    private fun launch(block: suspend () -> Unit) {
        CoroutineScope(Dispatchers.Main.immediate).launch { block() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun activityCallbackFormAsksForMissingPermissionsThenStarts() {
        provider.startWithAutoPermissions(activity, activity, onStarted = { started = true })
        assertEquals(allNeeded, shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(started)
        answerPermissions(granted = true)
        assertTrue(started)
        assertTrue(fixReachesApp())
    }

    @Test
    fun activitySuspendFormStartsOnceGranted() {
        launch { provider.startWithAutoPermissions(activity, activity) }
        answerPermissions(granted = true)
        assertTrue(fixReachesApp())
    }

    @Test
    fun activityFormReportsRefusalWithoutRationaleAsPermanentAndDoesNotStart() {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true)
        var denied: Pair<List<String>, List<String>>? = null
        provider.startWithAutoPermissions(activity, activity, onStarted = { started = true },
            onDenied = { all, permanent -> denied = all to permanent })
        answerPermissions(granted = false)
        assertEquals(allNeeded, denied!!.first)
        assertEquals(allNeeded - ACCESS_COARSE_LOCATION, denied.second)
        assertFalse(started)
        assertFalse(fixReachesApp())
    }

    @Test
    fun registryCallbackFormReportsRefusalAndDoesNotStart() {
        var denied: List<String>? = null
        provider.startWithAutoPermissions(activity, activity as ActivityResultRegistryOwner,
            onStarted = { started = true }, onDenied = { denied = it })
        answerPermissions(granted = false)
        assertEquals(allNeeded, denied)
        assertFalse(started)
    }

    @Test
    fun registrySuspendFormStartsOnceGranted() {
        launch { provider.startWithAutoPermissions(activity, activity as ActivityResultRegistryOwner) }
        answerPermissions(granted = true)
        assertTrue(fixReachesApp())
    }

    @Test
    fun refusedBluetoothPromptIsReportedAndLocationStillStarts() {
        grantAhead()
        bluetooth.setEnabled(false)
        provider.startWithAutoPermissions(activity, activity, onStarted = { started = true },
            onBluetoothDisabled = { btDisabled = true })
        assertFalse(started)
        answerBluetooth(Activity.RESULT_CANCELED)
        assertTrue(btDisabled)
        assertTrue(started)
    }

    @Test
    fun acceptedBluetoothPromptStartsWithoutReport() {
        grantAhead()
        bluetooth.setEnabled(false)
        provider.startWithAutoPermissions(activity, activity as ActivityResultRegistryOwner,
            onStarted = { started = true }, onBluetoothDisabled = { btDisabled = true })
        answerBluetooth(Activity.RESULT_OK)
        assertFalse(btDisabled)
        assertTrue(started)
    }

    @Test
    fun suspendFormWaitsForBluetoothAnswerThenStarts() {
        grantAhead()
        bluetooth.setEnabled(false)
        launch { provider.startWithAutoPermissions(activity, activity, onBluetoothDisabled = { btDisabled = true }) }
        assertFalse(fixReachesApp())
        answerBluetooth(Activity.RESULT_CANCELED)
        assertTrue(btDisabled)
        assertTrue(fixReachesApp())
    }

    @Test
    fun ownerDestroyedDuringBluetoothPromptCountsAsRefusalAndStartsNothing() {
        grantAhead()
        bluetooth.setEnabled(false)
        provider.startWithAutoPermissions(activity, activity, onStarted = { started = true },
            onBluetoothDisabled = { btDisabled = true })
        controller.pause().stop().destroy()
        assertTrue(btDisabled)
        assertFalse(started)
        assertFalse(fixReachesApp())
    }

    @Test
    fun noPromptWhenBluetoothIsOn() {
        grantAhead()
        provider.startWithAutoPermissions(activity, activity, onStarted = { started = true })
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(started)
    }

    @Test
    fun locationUpdatesReachAppUntilOwnerIsDestroyed() {
        grantAhead()
        provider.startWithAutoPermissions(activity, activity, onStarted = {})
        assertTrue(fixReachesApp())
        controller.pause().stop().destroy()
        assertFalse(fixReachesApp())
    }

    @Test
    fun startWithoutLocationPermissionReportsError() {
        var error: Throwable? = null
        provider.startUpdatingLocation(activity, onStarted = { started = true }, onError = { error = it })
        assertTrue(error is SecurityException)
        assertFalse(started)
    }
}
