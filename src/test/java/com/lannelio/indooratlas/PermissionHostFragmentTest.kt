package com.lannelio.indooratlas

import android.Manifest.permission.ACCESS_FINE_LOCATION
import androidx.fragment.app.FragmentActivity
import com.lannelio.indooratlas.permissions.PermissionHostFragment
import com.lannelio.indooratlas.permissions.PermissionResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionHostFragmentTest {

    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val host = PermissionHostFragment.obtain(controller.get())
    private val results = mutableListOf<PermissionResult>()

    @Test
    fun oneHostPerActivityAndEmptyRequestIsGrantedWithoutDialog() {
        assertSame(host, PermissionHostFragment.obtain(controller.get()))
        host.request(emptyArray()) { results += it }
        assertEquals(listOf(PermissionResult(true, emptyList(), emptyList())), results)
        assertNull(shadowOf(controller.get()).lastRequestedPermission)
    }

    @Test(expected = IllegalStateException::class)
    fun secondRequestWhileOneWaitsThrows() {
        host.request(arrayOf(ACCESS_FINE_LOCATION)) { results += it }
        host.request(arrayOf(ACCESS_FINE_LOCATION)) { results += it }
    }

    @Test
    fun destroyedHostAnswersNotGrantedOnce() {
        host.request(arrayOf(ACCESS_FINE_LOCATION)) { results += it }
        controller.pause().stop().destroy()
        assertEquals(listOf(PermissionResult(false, emptyList(), emptyList())), results)
    }
}
