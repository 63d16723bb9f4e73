package com.bravavio.aiows.android.box.device

import android.Manifest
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
import org.robolectric.Shadows.shadowOf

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
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        RecorderOnAir.signIn("clip.owner@example.com")
        val recorder = RecorderDeviceStandIn()
        RecorderOnAir.switchOn(recorder)
        val manager = BleDeviceManager.getInstance(app)

        manager.startScanning()
        val found = manager.scannedDevices.value.single()
        manager.stopScanning()
        manager.connectToDevice(requireNotNull(found.device), found.deviceType)

        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }
        assertNotNull(recorder.storedKey)
        assertEquals(recorder.storedKey, KeyManager.getInstance(app).getDeviceKey(recorder.address))
    }
}
