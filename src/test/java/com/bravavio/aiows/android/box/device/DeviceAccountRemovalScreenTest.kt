package com.bravavio.aiows.android.box.device

import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.DeviceManager
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** On screen, the removal page takes the bound recorder off the account once the risk is confirmed. */
@RunWith(RobolectricTestRunner::class)
class DeviceAccountRemovalScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun removalPageTakesTheRecorderOffTheAccount() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:61", name = "Hera_EE61")
        RecorderOnAir.bindOnScreen(recorder, "clip.remove@example.com")
        val manager = BleDeviceManager.getInstance(app)
        // Waits until the bound list contains the device the manager holds as active, so the page
        // has a recorder to remove.
        RecorderOnAir.await("the bound list") { manager.boundDevicesState.value.devices.any { it.ref == manager.activeDeviceRef.value } }

        val settings = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        DeviceAccountRemovalActivity.start(settings)
        // start records its intent on the settings activity, and the page is built from it with
        // whatever extras start put there.
        val page = Robolectric.buildActivity(DeviceAccountRemovalActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val action = page.findViewById<View>(R.id.removal_action)
        // The removal action is disabled until the risk is confirmed.
        assertTrue(!action.isEnabled)
        page.findViewById<View>(R.id.removal_confirm_row).performClick()
        action.performClick()
        RecorderOnAir.await("removed") { page.findViewById<View>(R.id.removal_done_container).visibility == View.VISIBLE }

        // The device list comes from the server, not the local state, so an empty list shows the
        // server itself dropped the recorder.
        val left = RecorderOnAir.call { DeviceManager.getInstance(app).getDevices().blockingGet() }
        assertEquals(emptyList<Any>(), left.data!!.device_list)
    }
}
