/*
 * Four Robolectric tests of DeviceSettingsActivity and FirmwareUpgradeActivity, run against a
 * local backend whose origin is set once per class. The battery test only connects the recorder.
 * The other three go through bindWithManualImport, which binds on screen, picks manual import and
 * waits until DeviceFileSyncManager holds a cached scan for that recorder's address. Each page
 * therefore opens after the file check is done. Each test builds a fresh page and waits for a
 * view's text to equal a formatted string resource, then checks what the recorder heard or which
 * toast appeared.
 */
package com.bravavio.aiows.android.box.device

import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * On screen, the device settings page shows the link and the battery level the recorder reports;
 * USB file read is set by the recorder's answer, the files row counts the recordings left for
 * review, and the firmware page checks the versions once they arrive.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun settingsPageShowsTheConnectedRecordersBattery() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:41", name = "Hera_EE41").apply { batteryPercent = 58 }
        // Uses connect rather than bindOnScreen, so the battery and link rows are checked with
        // only a connection made.
        val manager = RecorderOnAir.connect(recorder, "clip.settings@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }

        val page = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        val battery = page.findViewById<TextView>(R.id.tv_device_battery)
        // With batteryPercent set to 58, the row must equal percent_fmt formatted with 58.
        RecorderOnAir.await("battery on screen") { battery.text.toString() == page.getString(R.string.percent_fmt, 58) }
        assertEquals(page.getString(R.string.device_connected), page.findViewById<TextView>(R.id.tv_device_connection).text.toString())
    }

    /** Pairs [recorder] on screen with manual import, until the app has checked its files. */
    private fun bindWithManualImport(recorder: RecorderDeviceStandIn, email: String) {
        val connect = RecorderOnAir.bindOnScreen(recorder, email)
        connect.findViewById<View>(R.id.option_import_manual).performClick()
        connect.findViewById<View>(R.id.btn_primary).performClick()
        // Compares against the address exactly as given, so the cached scan's mac must match it
        // case included.
        RecorderOnAir.await("the recorder's files checked") { DeviceFileSyncManager.getInstance(connect).cachedScan()?.mac == recorder.address }
    }

    @Test
    fun usbFileReadIsSetByTheRecordersAnswer() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:42", name = "Hera_EE42")
        bindWithManualImport(recorder, "clip.usb@example.com")

        val page = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        page.findViewById<View>(R.id.btn_usb_file_read).performClick()
        val enable = page.getString(R.string.usb_file_read_enable)
        // Waits for a showing dialog whose primary button reads the enable label, which tells this
        // dialog apart from any other latest dialog.
        RecorderOnAir.await("the USB dialog") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.primary_button)?.text == enable }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.primary_button).performClick()
        val status = page.findViewById<TextView>(R.id.tv_usb_status)
        RecorderOnAir.await("USB file read set") { status.text.toString() == page.getString(R.string.parity_usb_enabled) }
        // The recorder's heard list is the failure message, so a missing command shows what was
        // sent instead.
        assertTrue(recorder.heard.toString(), "APP&USB&1" in recorder.heard)
        assertEquals(page.getString(R.string.usb_file_read_enabled_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theFilesRowCountsTheRecordingsLeftForReview() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:43", name = "Hera_EE43")
        bindWithManualImport(recorder, "clip.review@example.com")

        val page = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        val badge = page.findViewById<TextView>(R.id.tv_device_files_badge)
        // The expected count is the number of recordings the recorder holds, all still pending
        // under manual import.
        RecorderOnAir.await("the pending badge") { badge.text.toString() == page.getString(R.string.dd_badge_pending_fmt, recorder.recordings.size) }
        assertTrue(badge.isShown)
    }

    @Test
    fun theFirmwareSummaryFollowsTheVersionsOnceTheyArrive() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:44", name = "Hera_EE44")
        bindWithManualImport(recorder, "clip.firmware@example.com")
        // The page opens before the recorder has told its versions.
        SharedPreferencesUtil.deviceFirmwareVersion = ""
        SharedPreferencesUtil.deviceWifiVersion = ""
        val session = BleDeviceManager.getInstance(app).currentDeviceControlSession()!!
        // The intent is scoped to the current control session's ref and epochs; the !! above fails
        // the test when no session exists.
        val intent = FirmwareUpgradeActivity.scopedIntent(app, session.ref, session.accountEpoch, session.transportEpoch)

        val page = Robolectric.buildActivity(FirmwareUpgradeActivity::class.java, intent).setup().get()
        val title = page.findViewById<TextView>(R.id.tv_firmware_summary_title)
        // The expected title for a count of 2, resolved through AppLocaleResolver so the plural
        // form matches the page's locale.
        val offered = AppLocaleResolver.quantityString(page, R.plurals.dd_fw_has_updates_title_fmt, 2, 2)
        RecorderOnAir.await("the versions checked") { title.text.toString() == offered }
    }
}
