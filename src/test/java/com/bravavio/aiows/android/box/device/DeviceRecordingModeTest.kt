package com.bravavio.aiows.android.box.device

import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.stubs.device.Mr20DeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * On the settings page of a bound MR20 the recording mode row shows the mode the device
 * reports; the mode sheet switches it, a switch to smart setting the silence timeout to 30 s first.
 * Its files row shows the space the MR20 reports.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeviceRecordingModeTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** Binds [device] on screen and waits until the app knows it is not recording (a mode may change only then). */
    private fun bindIdle(device: Mr20DeviceStandIn, email: String) {
        val manager = RecorderOnAir.bindMr20OnScreen(device, email)
        RecorderOnAir.await("the MR20's recording state") { manager.currentDeviceRecordingPresence() == DeviceRecordingPresence.IDLE }
        // The new binding's default settings (a 30 s silence timeout) are applied first; the tests look at what follows.
        RecorderOnAir.await("the new binding's default settings") { device.vadSeconds == 30 && manager.pendingDefaultVad() == null }
        device.heard.clear()
    }

    /** Opens the settings page, waits for the mode row to show [shown], taps it and picks smart in the sheet. */
    private fun chooseSmart(shown: Int): DeviceSettingsActivity {
        val page = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        val row = page.findViewById<TextView>(R.id.mr20_mode_preview_value)
        RecorderOnAir.await("the mode read") { row.text.toString() == page.getString(shown) }
        page.findViewById<View>(R.id.mr20_mode_preview).performClick()
        RecorderOnAir.await("the mode sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.smart) != null }
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.smart).performClick()
        sheet.findViewById<View>(R.id.apply).performClick()
        return page
    }

    @Test
    fun modeSheetSwitchesTheMr20ToSmartWithThirtySecondsOfSilence() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:41", name = "YLF_0041")
        bindIdle(device, "mr20.mode@example.com")

        val page = chooseSmart(R.string.mr20_day_mode_manual)
        val row = page.findViewById<TextView>(R.id.mr20_mode_preview_value)
        val smart = page.getString(R.string.mr20_mode_value, page.getString(R.string.mr20_day_mode_smart), 30)
        RecorderOnAir.await("smart on screen") { row.text.toString() == smart }
        assertEquals("VAD", device.mode)
        assertEquals(30, device.vadSeconds)
        assertEquals(listOf("YJJ_BLE&VAD_T&30", "YJJ_BLE&SWITCH_MODE"), device.heard.filter { it == "YJJ_BLE&VAD_T&30" || it == "YJJ_BLE&SWITCH_MODE" })
    }

    @Test
    fun theFilesRowShowsTheSpaceTheMr20Reports() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:43", name = "YLF_0043")
        bindIdle(device, "mr20.space@example.com")

        val page = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        val row = page.findViewById<TextView>(R.id.tv_device_files_primary)
        RecorderOnAir.await("the space on screen") { row.text.toString() == page.getString(R.string.dd_storage_used_fmt, "34 MB", "64 MB") }
        assertTrue(device.heard.toString(), "YJJ_BLE&SPACE" in device.heard)
    }

    @Test
    fun aSwitchTheDeviceDoesNotMakeLeavesTheModeUnconfirmed() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:42", name = "YLF_0042").apply { switchesMode = false }
        bindIdle(device, "mr20.mode.refused@example.com")

        val page = chooseSmart(R.string.mr20_day_mode_manual)
        val row = page.findViewById<TextView>(R.id.mr20_mode_preview_value)
        RecorderOnAir.await("the failure shown") { ShadowToast.getTextOfLatestToast() == page.getString(R.string.mr20_mode_failed) }
        assertEquals(page.getString(R.string.mr20_mode_row_unconfirmed), row.text.toString())
        assertEquals("Normal", device.mode)
    }
}
