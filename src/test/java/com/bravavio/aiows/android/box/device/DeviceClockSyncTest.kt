package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.clock.DeviceClockContext
import com.bravavio.aiows.android.box.device.clock.DeviceClockReporter
import com.bravavio.aiows.android.box.device.clock.DeviceClockStore
import com.bravavio.aiows.android.common.network.ApiOrigin
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Once the recorder accepts the key, the app sets the recorder's clock to the phone's, takes its acknowledgement and reports the sync of a bound recorder to the server. */
@RunWith(RobolectricTestRunner::class)
class DeviceClockSyncTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() {
            System.setProperty(ApiOrigin.PROPERTY, "http://127.0.0.1:${BackendStandIn.start(0)}")
        }

        fun nearNow(stamp: String?) =
            Duration.between(LocalDateTime.parse(stamp!!, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), LocalDateTime.now()).abs() < Duration.ofMinutes(1)

        fun reports(mac: String) = BackendStandIn.clockSyncsReceived.filter { it.get("device_mac").asString == mac }

        /** The clock records the app keeps for the signed-in account. */
        fun journal(): List<DeviceClockContext> {
            val app = RuntimeEnvironment.getApplication()
            return DeviceClockStore.get(app).journal.history(AccountEpochGates.fingerprintFor(HybridAuthManager.getInstance(app).currentUserId!!))
        }
    }

    /** The reporter's 60 s pause after a send belongs to the last test's process, which ends with it. */
    @Before
    fun newProcess() {
        DeviceClockReporter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun connectingSetsTheRecordersClock() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:A1", name = "Hera_EEA1")
        val manager = RecorderOnAir.connect(recorder, "clip.clock@example.com")
        RecorderOnAir.await("connected") { manager.connectionState.value == ConnectionState.CONNECTED }

        RecorderOnAir.await("the clock acknowledged") { manager.deviceRuntimeStatus.value.timeSyncConfirmed }
        assertTrue(nearNow(recorder.clock))
        // Not bound to the account: the clock is set, but there is no sync of a device of the account to report.
        assertTrue(reports("AA:BB:CC:DD:EE:A1").isEmpty())
    }

    @Test
    fun aBoundRecorderWithAWrongClockIsSetAndTheSyncReported() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:A2", name = "Hera_EEA2").apply { clock = "20200101000000" }
        RecorderOnAir.bindOnScreen(recorder, "clip.clock2@example.com")

        RecorderOnAir.await("the sync reported") { reports("AA:BB:CC:DD:EE:A2").isNotEmpty() }
        val report = reports("AA:BB:CC:DD:EE:A2").single()
        assertTrue(nearNow(recorder.clock))
        assertEquals(recorder.clock, report.get("local_time").asString)
        assertEquals("confirmed", report.get("result").asString)
    }

    @Test
    fun aSyncTheRecorderNeverAcknowledgesIsReportedUnconfirmed() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:A3", name = "Hera_EEA3").apply { unanswered = setOf("T") }
        RecorderOnAir.bindOnScreen(recorder, "clip.clock3@example.com")

        RecorderOnAir.await("the sync reported") { reports("AA:BB:CC:DD:EE:A3").isNotEmpty() }
        val report = reports("AA:BB:CC:DD:EE:A3").single()
        assertEquals("unconfirmed", report.get("result").asString)
        assertFalse(BleDeviceManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).deviceRuntimeStatus.value.timeSyncConfirmed)
    }

    /** The app's start recovers a sync still reserved (sent, not yet acknowledged) when the last process died, and reports it unconfirmed. */
    @Test
    fun aSyncLeftReservedWhenTheProcessDiedIsReportedUnconfirmedWhenTheAppStartsAgain() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:A5", name = "Hera_EEA5").apply { unanswered = setOf("T") }
        RecorderOnAir.bindOnScreen(recorder, "clip.clock5@example.com")
        RecorderOnAir.await("the sync reserved") { journal().any { it.stage == DeviceClockContext.RESERVED } }

        // The process dies before the sync's 10 s expiry (its main loop turns no further); the next one starts.
        newProcess()
        (RuntimeEnvironment.getApplication() as HeraApp).onCreate()
        TestSignIn.waitFor("the report") { reports("AA:BB:CC:DD:EE:A5").isNotEmpty() }
        assertEquals("unconfirmed", reports("AA:BB:CC:DD:EE:A5").single().get("result").asString)
    }
}
