/*
 * Binds a recorder whose firmware and Wi-Fi versions are set beforehand, then reads them back
 * through two pages. The settings page's serial must be the address without colons, so
 * AA:BB:CC:DD:EE:91 becomes AABBCCDDEE91. The firmware entry must start FirmwareUpgradeActivity,
 * which is built from that intent. Its two current-version fields must show the set versions
 * through dd_fw_current_fmt.
 */
package com.bravavio.aiows.android.box.device

import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The bound recorder's information as the settings page shows it (serial from its address) and
 * as its firmware entry opens it (the firmware and Wi-Fi versions the recorder reports).
 */
@RunWith(RobolectricTestRunner::class)
class DeviceInformationScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun settingsShowTheSerialAndTheFirmwarePageTheReportedVersions() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:91", name = "Hera_EE91")
            .apply { firmwareVersion = "1.4.2"; wifiVersion = "3.1.7" }
        RecorderOnAir.bindOnScreen(recorder, "clip.info@example.com")

        val settings = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        val serial = settings.findViewById<TextView>(R.id.tv_device_sn)
        // The serial is awaited rather than read once, so text filled in after setup returns still
        // counts.
        RecorderOnAir.await("the serial") { serial.text.toString() == "AABBCCDDEE91" }

        settings.findViewById<View>(R.id.btn_firmware_update).performClick()
        // Takes the intent the firmware click started and checks its target class before building
        // the page from it.
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(FirmwareUpgradeActivity::class.java.name, next.component?.className)
        val page = Robolectric.buildActivity(FirmwareUpgradeActivity::class.java, next).setup().get()
        val mcu = page.findViewById<TextView>(R.id.tv_firmware_mcu_current)
        val wifi = page.findViewById<TextView>(R.id.tv_firmware_wifi_current)
        // Both fields are checked in one wait, which ends only when the MCU field shows 1.4.2 and
        // the Wi-Fi field shows 3.1.7, each formatted with dd_fw_current_fmt.
        RecorderOnAir.await("the versions") {
            mcu.text.toString() == page.getString(R.string.dd_fw_current_fmt, "1.4.2") &&
                wifi.text.toString() == page.getString(R.string.dd_fw_current_fmt, "3.1.7")
        }
    }
}
