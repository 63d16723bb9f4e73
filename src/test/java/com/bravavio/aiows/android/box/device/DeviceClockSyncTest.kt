package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Job 2: once the recorder accepts the key, the app sets the recorder's clock to the phone's and takes its acknowledgement. */
@RunWith(RobolectricTestRunner::class)
class DeviceClockSyncTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }
    }

    @Test
    fun connectingSetsTheRecordersClock() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:A1", name = "Hera_EEA1")
        val manager = RecorderOnAir.connect(recorder, "clip.clock@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }

        RecorderOnAir.await("the clock acknowledged") { manager.deviceRuntimeStatus.value.timeSyncConfirmed }
        val set = LocalDateTime.parse(recorder.clock!!, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        assertTrue(Duration.between(set, LocalDateTime.now()).abs() < Duration.ofMinutes(1))
    }
}
