package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Job 1: a recorder bound on screen, with automatic import on, has its recordings read over BLE
 * once a recording on it stops (the check the app runs then), and each recording it held is
 * imported over the BLE data path into a card row with its audio. With automatic import off the
 * same check reads the list and asks the device for no file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HeraClipImportTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun recordingsHeldByTheDeviceAreImportedWithTheirAudioAfterARecordingStops() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:31", name = "Hera_EE31").apply { recordings.removeAt(2) }
        val held = recorder.recordings.toList()
        RecorderOnAir.bindOnScreen(recorder, "clip.import@example.com")
        val epoch = AccountEpochGates.get(app).snapshot().generation
        assertTrue(DeviceAutoImportStore.write(DeviceRef(recorder.address, DeviceType.HERA_CLIP), epoch, true))

        val recording = RecordingManager.getInstance(app)
        assertTrue(recording.startRecording())
        RecorderOnAir.await("recording") { recording.isRecording.value }
        recording.stopRecording()

        val keys = held.map { SyncedDeviceFileStore.buildKey(recorder.address, it.dir, it.file) }
        RecorderOnAir.await("both recordings imported") { keys.all { runBlocking { dao.queryByDeviceFileKey(it) } != null } }
        held.zip(keys).forEach { (device, key) ->
            val row = runBlocking { dao.queryByDeviceFileKey(key) }!!
            assertArrayEquals(device.audio, File(row.audioFilePath!!).readBytes())
            assertEquals(device.seconds, row.duration)
        }
    }

    @Test
    fun withAutomaticImportOffTheCheckAsksForNoFile() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:32", name = "Hera_EE32")
        RecorderOnAir.bindOnScreen(recorder, "clip.noimport@example.com")
        val epoch = AccountEpochGates.get(app).snapshot().generation
        assertTrue(DeviceAutoImportStore.write(DeviceRef(recorder.address, DeviceType.HERA_CLIP), epoch, false))

        val recording = RecordingManager.getInstance(app)
        assertTrue(recording.startRecording())
        RecorderOnAir.await("recording") { recording.isRecording.value }
        val before = recorder.heard.size
        recording.stopRecording()

        val refresh = FileSyncCoordinator.getInstance(app).deviceCatalogRefreshCoordinator
        RecorderOnAir.await("the list read") { recorder.heard.drop(before).count { it.startsWith("APP&LIST&") } == 3 && !refresh.isActive() }
        assertTrue(recorder.heard.toString(), recorder.heard.none { it.startsWith("APP&U&") })
    }
}
