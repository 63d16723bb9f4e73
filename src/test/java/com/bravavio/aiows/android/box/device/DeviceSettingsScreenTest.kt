package com.bravavio.aiows.android.box.device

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

/** Job 2 on screen: the device settings page shows the link and the battery level the recorder reports. */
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
        val manager = RecorderOnAir.connect(recorder, "clip.settings@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }

        val page = Robolectric.buildActivity(DeviceSettingsActivity::class.java).setup().get()
        val battery = page.findViewById<TextView>(R.id.tv_device_battery)
        RecorderOnAir.await("battery on screen") { battery.text.toString() == page.getString(R.string.percent_fmt, 58) }
        assertEquals(page.getString(R.string.device_connected), page.findViewById<TextView>(R.id.tv_device_connection).text.toString())
    }
}
