package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.box.device.ReconnectRequestResult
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
 * Issue 10 job 2 (1): a bound recorder with automatic import on has its file list read when its
 * control link comes up again, and the recordings it holds are imported with no recording stopped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HeraClipConnectImportTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun recordingsHeldByABoundClipAreImportedWhenItConnects() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:51", name = "Hera_EE51").apply { recordings.removeAt(2) }
        RecorderOnAir.bindOnScreen(recorder, "clip.connect@example.com")
        val manager = BleDeviceManager.getInstance(app)
        val epoch = AccountEpochGates.get(app).snapshot().generation
        assertTrue(DeviceAutoImportStore.write(DeviceRef(recorder.address, DeviceType.HERA_CLIP), epoch, true))
        manager.disconnectDevice()
        RecorderOnAir.await("the link gone") { !manager.isConnected() }

        assertEquals(ReconnectRequestResult.STARTED, manager.requestReconnectPairedDevice(userInitiated = true))

        val keys = recorder.recordings.map { SyncedDeviceFileStore.buildKey(recorder.address, it.dir, it.file) }
        RecorderOnAir.await("both recordings imported") { keys.all { runBlocking { dao.queryByDeviceFileKey(it) } != null } }
        recorder.recordings.zip(keys).forEach { (held, key) ->
            assertArrayEquals(held.audio, File(runBlocking { dao.queryByDeviceFileKey(key) }!!.audioFilePath!!).readBytes())
        }
        assertTrue(recorder.heard.toString(), recorder.heard.none { it.startsWith("APP&STA") || it.startsWith("APP&STO") })
    }
}
