package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.CardProPairingCatalogGate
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A bound recorder with automatic import on has its file list read when its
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
        // Removing index 2 leaves the recordings the wait below calls both.
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:51", name = "Hera_EE51").apply { recordings.removeAt(2) }
        RecorderOnAir.bindOnScreen(recorder, "clip.connect@example.com")
        val manager = BleDeviceManager.getInstance(app)
        val epoch = AccountEpochGates.get(app).snapshot().generation
        // The flag is stored for this device under the current account generation read just above;
        // write's true result is asserted.
        assertTrue(DeviceAutoImportStore.write(DeviceRef(recorder.address, DeviceType.HERA_CLIP), epoch, true))
        // The link is dropped so the reconnect below brings the control link up again, the point
        // at which the file list is expected to be read.
        manager.disconnectDevice()
        RecorderOnAir.await("the link gone") { !manager.isConnected() }

        assertEquals(ReconnectRequestResult.STARTED, manager.requestReconnectPairedDevice(userInitiated = true))

        val keys = recorder.recordings.map { SyncedDeviceFileStore.buildKey(recorder.address, it.dir, it.file) }
        // queryByDeviceFileKey is a suspend call, hence runBlocking inside the polled condition;
        // each key comes from the address, directory and file name.
        RecorderOnAir.await("both recordings imported") { keys.all { runBlocking { dao.queryByDeviceFileKey(it) } != null } }
        recorder.recordings.zip(keys).forEach { (held, key) ->
            assertArrayEquals(held.audio, File(runBlocking { dao.queryByDeviceFileKey(key) }!!.audioFilePath!!).readBytes())
        }
        assertTrue(recorder.heard.toString(), recorder.heard.none { it.startsWith("APP&STA") || it.startsWith("APP&STO") })
    }

    /**
     * While a pairing page holds the catalog back, the link coming up reads no list; the page's
     * release reads it, and a later readiness change in the same control session reads it no more.
     */
    @Test
    fun aHeldCatalogIsReadOnItsReleaseAndOncePerControlSession() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        // Removing index 2 and then index 1 leaves only the first recording, the one whose key is
        // checked below.
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:53", name = "Hera_EE53").apply { recordings.removeAt(2); recordings.removeAt(1) }
        RecorderOnAir.bindOnScreen(recorder, "clip.held@example.com")
        val manager = BleDeviceManager.getInstance(app)
        val epoch = AccountEpochGates.get(app).snapshot().generation
        val ref = DeviceRef(recorder.address, DeviceType.HERA_CLIP)
        // Read before suspending, because suspend and release both take the ref, generation and
        // binding id, and release also needs the token suspend returns.
        val bindingId = manager.automaticImportBindingId(ref, epoch)!!
        assertTrue(DeviceAutoImportStore.write(ref, epoch, true))
        val token = CardProPairingCatalogGate.suspend(ref, epoch, bindingId)
        manager.disconnectDevice()
        RecorderOnAir.await("the link gone") { !manager.isConnected() }
        // Only commands heard after this count are checked for APP&LIST, so commands from the
        // binding are left out.
        val before = recorder.heard.size

        assertEquals(ReconnectRequestResult.STARTED, manager.requestReconnectPairedDevice(userInitiated = true))
        RecorderOnAir.await("the link ready") { manager.isControlLinkReady() }
        // One wall-clock second on the ready link, leaving time for a list request to go out if
        // one were sent.
        val settled = System.currentTimeMillis() + 1_000
        RecorderOnAir.await("a second on the link") { System.currentTimeMillis() > settled }
        val key = SyncedDeviceFileStore.buildKey(recorder.address, recorder.recordings[0].dir, recorder.recordings[0].file)
        assertTrue(recorder.heard.drop(before).toString(), recorder.heard.drop(before).none { it.startsWith("APP&LIST") })
        assertNull(runBlocking { dao.queryByDeviceFileKey(key) })

        assertTrue(CardProPairingCatalogGate.release(ref, epoch, bindingId, token))
        // Release alone is not awaited for the import; this call is the one expected to start the
        // deferred catalog read.
        FileSyncCoordinator.getInstance(app).onPairingCatalogReadyDeferred(ref, epoch, bindingId)
        RecorderOnAir.await("the recording imported") { runBlocking { dao.queryByDeviceFileKey(key) } != null }
        val refresh = FileSyncCoordinator.getInstance(app).deviceCatalogRefreshCoordinator
        // The refresh and the transfer channel must be idle, so the LIST_DIRS count taken next is
        // final.
        RecorderOnAir.await("the check over") { !refresh.isActive() && !FileSyncCoordinator.getInstance(app).isFileTransferChannelBusy() }
        val lists = recorder.heard.count { it.startsWith("APP&LIST_DIRS") }
        // Stands for a later readiness change in the same control session; after one more second
        // the LIST_DIRS count must not have grown.
        manager.onControlChannelReleased()
        val later = System.currentTimeMillis() + 1_000
        RecorderOnAir.await("a second more") { System.currentTimeMillis() > later }
        assertEquals(lists, recorder.heard.count { it.startsWith("APP&LIST_DIRS") })
    }
}
