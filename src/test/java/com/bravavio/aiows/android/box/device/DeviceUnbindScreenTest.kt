package com.bravavio.aiows.android.box.device

import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.DeviceManager
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings page's reset and unbind, once the recorder confirms it, leaves the page for the device list. */
@RunWith(RobolectricTestRunner::class)
class DeviceUnbindScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    /** Binds [recorder], runs [beforeReset], opens device settings and confirms its reset sheet; returns the settings page. */
    private fun resetFromSettings(recorder: RecorderDeviceStandIn, email: String, beforeReset: () -> Unit = {}): DeviceSettingsActivity {
        RecorderOnAir.bindOnScreen(recorder, email)
        TestSignIn.online(RuntimeEnvironment.getApplication())
        // The app takes the connected recorder over and asks for its recording state; until the recorder
        // answers, the settings page refuses a reset.
        val recording = RecordingManager.getInstance(RuntimeEnvironment.getApplication())
        RecorderOnAir.await("the recorder's recording state") { recorder.heard.any { it.startsWith("APP&STE") } && !recording.recordingAuthorityPending.value }
        beforeReset()
        val settings = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btn_reset_device).performClick()
        RecorderOnAir.await("the reset sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.reset_sheet_confirm_row).performClick()
        sheet.findViewById<View>(R.id.reset_sheet_action).performClick()
        return settings
    }

    @Test
    fun resetAndUnbindFromSettingsEndsOnceTheRecorderConfirms() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:B1", name = "Hera_EEB1")
        val settings = resetFromSettings(recorder, "clip.unbindpage@example.com")
        RecorderOnAir.await("the page left") { settings.isFinishing }

        assertNull(recorder.storedKey)
        val next = shadowOf(settings).nextStartedActivity.component?.className
        assertTrue(next in setOf(DeviceManagementActivity::class.java.name, HomeActivity::class.java.name))
    }

    /** The recorders the backend lists for the signed-in account, read through the app's own device API. */
    private fun serverMacs(): List<String> = RecorderOnAir.call {
        DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getDevices().blockingGet().data?.device_list.orEmpty().map { it.device_mac }
    }

    @Test
    fun theServerNoLongerListsTheRecorderOnceItConfirmsTheReset() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:B3", name = "Hera_EEB3")
        val settings = resetFromSettings(recorder, "clip.unbindserver@example.com") {
            assertTrue(serverMacs().any { it.equals(recorder.address, ignoreCase = true) })
        }
        RecorderOnAir.await("the page left") { settings.isFinishing }

        RecorderOnAir.await("the server's unbind") { serverMacs().none { it.equals(recorder.address, ignoreCase = true) } }
    }

    @Test
    fun aResetTheRecorderNeverConfirmsIsReportedAndThePageStays() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:B2", name = "Hera_EEB2").apply { unanswered = setOf("BLE") }
        val settings = resetFromSettings(recorder, "clip.unbindsilent@example.com")
        val failed = settings.getString(R.string.device_wipe_unbind_failed_not_confirmed)
        RecorderOnAir.await("the failure reported") { ShadowToast.getTextOfLatestToast() == failed }
        assertFalse(settings.isFinishing)
        assertTrue(recorder.storedKey != null)
    }

    /** Removes [recorder] from the signed-in account on the server (as the account's other phone would), through the app's own device API. */
    private fun removeOnServer(recorder: RecorderDeviceStandIn) {
        val mac = serverMacs().single { it.equals(recorder.address, ignoreCase = true) }
        val type = BleDeviceManager.getInstance(RuntimeEnvironment.getApplication()).bindingProcessor.currentState(recorder.address)!!.deviceType
        RecorderOnAir.call { DeviceManager.getInstance(RuntimeEnvironment.getApplication()).unbindDevice(mac, null, type).blockingGet() }
        assertTrue(serverMacs().none { it.equals(recorder.address, ignoreCase = true) })
    }

    /** The unbind first asks the server's device list; a recorder it no longer lists is not reset, and the page says so. */
    @Test
    fun aResetOfARecorderTheServerNoLongerListsIsNotSentAndReported() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:B4", name = "Hera_EEB4")
        val settings = resetFromSettings(recorder, "clip.unbindunlisted@example.com") { removeOnServer(recorder) }
        val refused = settings.getString(R.string.device_unbind_network_unavailable)
        RecorderOnAir.await("the refusal reported") { ShadowToast.getTextOfLatestToast() == refused }
        assertFalse(settings.isFinishing)
        assertTrue(recorder.storedKey != null)
    }

    /** A device list that cannot be fetched is reported as the network being unavailable, as a failed list is. */
    @Test
    fun aResetWhoseServerCheckFailsIsNotSentAndReported() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:B5", name = "Hera_EEB5")
        val port = BackendStandIn.start(0)
        try {
            // The server goes down after the page opens: the check of its device list fails.
            val settings = resetFromSettings(recorder, "clip.unbindcheckfails@example.com") { BackendStandIn.stop() }
            val refused = settings.getString(R.string.device_unbind_network_unavailable)
            RecorderOnAir.await("the refusal reported") { ShadowToast.getTextOfLatestToast() == refused }
            assertFalse(settings.isFinishing)
            assertTrue(recorder.storedKey != null)
        } finally {
            BackendStandIn.start(port)
        }
    }
}
