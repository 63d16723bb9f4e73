/*
 * Binds a recorder on screen and opens DeviceRecordingRetentionActivity directly, without going
 * through settings. It selects delete, saves and confirms the dialog. Once the page is finishing,
 * it reads the account's device list through DeviceManager and checks that the recorder's row has
 * delete_after_import set to true.
 */
package com.bravavio.aiows.android.box.device

import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.DeviceManager
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** On screen, the retention page, once the deletion is confirmed, saves delete-after-import for the bound recorder. */
@RunWith(RobolectricTestRunner::class)
class DeviceRetentionScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun deleteAfterImportIsSavedOnceConfirmed() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:81", name = "Hera_EE81")
        RecorderOnAir.bindOnScreen(recorder, "clip.retention@example.com")

        val page = Robolectric.buildActivity(DeviceRecordingRetentionActivity::class.java).setup().get()
        page.findViewById<View>(R.id.option_delete).performClick()
        page.findViewById<View>(R.id.save_settings).performClick()
        RecorderOnAir.await("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.primary_button).performClick()
        // The page finishing marks the confirmed save as complete; the server read below comes
        // only after it.
        RecorderOnAir.await("saved") { page.isFinishing }

        val devices = RecorderOnAir.call { DeviceManager.getInstance(app).getDevices().blockingGet() }
        // Addresses are compared ignoring case, and single fails unless exactly one row matches
        // the recorder.
        val row = devices.data!!.device_list.single { it.device_mac.equals(recorder.address, true) }
        // A missing flag gives null here, which fails against true just as false does.
        assertEquals(true, row.delete_after_import?.asBoolean)
    }
}
