package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1: the app finds the recorder by scanning, connects over GATT and binds it with a key. */
@RunWith(RobolectricTestRunner::class)
class DeviceConnectBindTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun scanConnectAndBindStoresTheKeyOnTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn()
        val manager = RecorderOnAir.connect(recorder, "clip.owner@example.com")

        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        assertNotNull(recorder.storedKey)
        assertEquals(recorder.storedKey, KeyManager.getInstance(app).getDeviceKey(recorder.address))
    }
}
