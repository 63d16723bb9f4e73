/*
 * Binds a recorder through the screens and then checks both ends of the bind. The key the recorder
 * stores must be 16 characters long, and it must match the device_key the backend lists for the
 * recorder's address in the account's device list.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.DeviceManager
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** On screen, a tap on the scanned recorder opens the connect page, which gets a key, connects and binds it on the account. */
@RunWith(RobolectricTestRunner::class)
class DeviceConnectScreenTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun connectPageBindsTheScannedRecorderToTheAccount() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:51", name = "Hera_EE51")
        RecorderOnAir.bindOnScreen(recorder, "clip.connect@example.com")

        val key = requireNotNull(recorder.storedKey)
        assertEquals(16, key.length)
        // blockingGet waits for the device list request to answer before the assertions read it.
        val bound = RecorderOnAir.call { DeviceManager.getInstance(app).getDevices().blockingGet() }
        // The MAC is matched ignoring case. single fails if the list holds no entry for the
        // address, or more than one.
        assertEquals(key, bound.data!!.device_list.single { it.device_mac.equals(recorder.address, true) }.device_key)
    }
}
