package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.box.device.clock.DeviceClockStore
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.home.mr20.Mr20PendingDayRule
import com.bravavio.aiows.android.stubs.device.Mr20DeviceStandIn
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/**
 * An MR20 whose clock is wrong is bound on screen with automatic import; the app sets
 * its clock on connect and the device confirms it. A recording then started and stopped from the app
 * is named by the device's clock, imported, and its session dated by that stamp in the phone's zone as
 * a confirmed time (the day the app files it under); a file stamped before the confirmed sync gets no
 * such time.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Mr20TimeCorrectionTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Records ~2 s on [device] from the app and waits for the session's manifest (and, when [imported],
     * the import); returns the recording's name, its session and the time the app dates its row by.
     */
    private fun record(device: Mr20DeviceStandIn, imported: Boolean): Triple<String, Mr20SessionStore.Entry, Instant?> {
        val recorder = RecordingManager.getInstance(app)
        val session = BleDeviceManager.getInstance(app).currentDeviceControlSession()!!
        val held = device.recordings.size
        RecorderOnAir.await("the recording started") { recorder.isRecording.value || RecorderOnAir.call { recorder.requestHomeRecordingStart(session) } && false }
        RecorderOnAir.await("two seconds recorded") { device.recordedSeconds() >= 2 }
        recorder.stopRecording()
        val name = TestSignIn.await("the recording stopped") { device.recordings.drop(held).singleOrNull()?.file }

        val owner = Mr20SessionStore.owner(app)!!
        val entry = TestSignIn.await("the session's manifest") { Mr20SessionStore.read(app, owner, device.address, name)?.takeIf { it.request != null } }
        if (!imported) return Triple(name, entry, null)
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val row = TestSignIn.await("the recording imported") { runBlocking { dao.queryByDeviceFileKey(SyncedDeviceFileStore.buildKey(device.address, name.take(10), name)) } }
        return Triple(name, entry, Mr20PendingDayRule.recordedAt(row, entry))
    }

    @Test
    fun aRecordingAfterTheConfirmedSyncIsDatedByItsStampAndOneStampedBeforeItIsNot() {
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:21", name = "YLF_0021")
        device.recordings.clear()
        device.clock = LocalDateTime.of(2020, 1, 1, 0, 0)
        // The phone's own storage has room (Robolectric's reports none).
        ShadowStatFs.registerStats(app.getExternalFilesDir(null) ?: app.filesDir, 100_000, 50_000, 50_000)
        val recorder = RecordingManager.getInstance(app)
        Mr20ImportTest().run { confirmAutomaticImport(bindOnScreen(device, "mr20.time@example.com")) }
        val owner = Mr20SessionStore.owner(app)!!
        RecorderOnAir.await("the clock sync confirmed") {
            DeviceClockStore.get(app).journal.history(owner).any { it.request.device_mac == device.address && it.stage == "confirmed" }
        }
        RecorderOnAir.await("the recorder's state confirmed") { !recorder.recordingAuthorityPending.value }

        val (name, entry, recordedAt) = record(device, imported = true)
        assertEquals(LocalDate.now(), LocalDate.parse(name.take(10)))
        assertEquals("confirmed", entry.request!!.rtc.timeQuality)
        assertEquals(ZoneId.systemDefault().id, entry.request!!.rtc.timeZone)
        assertEquals(LocalDateTime.parse(name, DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss")).atZone(ZoneId.systemDefault()).toInstant(), recordedAt)

        // The device's clock falls back (as after a power loss): its next file is stamped before the sync.
        device.clock = LocalDateTime.of(2020, 1, 1, 0, 0)
        val (early, earlyEntry) = record(device, imported = false)
        assertEquals("2020-01-01", early.take(10))
        assertEquals("unknown", earlyEntry.request!!.rtc.timeQuality)
        assertNull(earlyEntry.request!!.rtc.timeZone)
    }
}
