package com.bravavio.aiows.android.box.filesync

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceFileManagerActivity
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.RecorderOnAir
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.bravavio.aiows.android.box.device.RecorderOnAir.findByText

/**
 * A Hera Clip bound on screen with automatic import and "delete after import"
 * chosen (and confirmed) on its preference page has each recording imported with an import proof,
 * and the deletion runner then deletes the original on the device over BLE.
 * At the import's end, the import task ends COMPLETED with the clip's last-sync time recorded, and
 * its end starts the deletion runner with no return of the app to the foreground.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HeraClipDeleteAfterImportTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Binds [recorder] on screen and picks automatic import with [deleteAfterImport] on its preference page. */
    private fun bindAndChoose(recorder: RecorderDeviceStandIn, email: String, deleteAfterImport: Boolean) {
        val page = RecorderOnAir.bindOnScreen(recorder, email)
        val manager = BleDeviceManager.getInstance(app)
        RecorderOnAir.await("the clip bound and its control link ready") {
            manager.bindingProcessor.currentState(recorder.address)?.phase == DeviceBindingPhase.BOUND && manager.isControlLinkReady()
        }
        page.findViewById<View>(R.id.option_import_automatic).performClick()
        page.findViewById<View>(if (deleteAfterImport) R.id.option_delete else R.id.option_keep).performClick()
        page.findViewById<View>(R.id.btn_primary).performClick()
        if (deleteAfterImport) {
            val enable = app.getString(R.string.device_retention_confirm_enable)
            RecorderOnAir.await("the deletion confirmed") {
                findByText(ShadowDialog.getLatestDialog()?.window?.decorView, enable)?.performClick() != null
            }
        }
        // A Hera Clip (no cellular gateway) leaves once saved; it must not report its gateway unconfirmed.
        val unconfirmed = app.getString(R.string.pro_pairing_gateway_unconfirmed)
        RecorderOnAir.await("the preference saved") {
            page.isFinishing || page.findViewById<TextView>(R.id.tv_change_later).text.toString() == unconfirmed
        }
        assertTrue("the page reported the gateway unconfirmed", page.isFinishing)
    }

    @Test
    fun recordingsImportedUnderDeleteAfterImportAreDeletedOnTheClip() {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:61", name = "Hera_EE61").apply { recordings.removeAt(2) }
        val held = recorder.recordings.toList()
        bindAndChoose(recorder, "clip.delete@example.com", deleteAfterImport = true)

        val coordinator = FileSyncCoordinator.getInstance(app)
        // The batch completes (home shows its success for a while, then the task lets its files go).
        var completed: ImportTask? = null
        RecorderOnAir.await("the batch completed") {
            completed = coordinator.importTaskRepository.task.value?.takeIf { it.phase == ImportTaskPhase.COMPLETED }
            completed != null
        }
        RecorderOnAir.await("both originals deleted on the clip") { synchronized(recorder) { recorder.recordings.isEmpty() } }
        RecorderOnAir.await("both deletions settled") {
            runBlocking { coordinator.deletionCoordinator.repository.refresh() }
                .let { tasks -> tasks.size == 2 && tasks.all { it.phase == DeviceDeletionPhase.DELETED } }
        }
        val task = completed!!
        assertEquals(task.completedAtMs, DeviceLastSyncStore.production(app).read(DeviceType.HERA_CLIP, recorder.address))
        held.forEach { recording ->
            assertTrue(recorder.heard.toString(), "APP&D&${recording.dir}&${recording.file}" in recorder.heard)
            val row = runBlocking { dao.queryByDeviceFileKey(SyncedDeviceFileStore.buildKey(recorder.address, recording.dir, recording.file)) }!!
            assertArrayEquals(recording.audio, File(row.audioFilePath!!).readBytes())
        }

        // The device file page opened after those deletions stays open and lists the empty clip.
        val page = Robolectric.buildActivity(DeviceFileManagerActivity::class.java, Intent(app, DeviceFileManagerActivity::class.java)).setup().get()
        RecorderOnAir.await("the empty clip listed") { page.isFinishing || page.findViewById<View>(R.id.emptyContainer).isShown }
        assertTrue("the page closed", !page.isFinishing)
    }

    /** With the recordings kept on the device, the import queues no deletion and the originals stay. */
    @Test
    fun recordingsImportedWhileKeptStayOnTheClip() {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:62", name = "Hera_EE62").apply { recordings.removeAt(2) }
        val held = recorder.recordings.toList()
        bindAndChoose(recorder, "clip.keep@example.com", deleteAfterImport = false)

        val keys = held.map { SyncedDeviceFileStore.buildKey(recorder.address, it.dir, it.file) }
        RecorderOnAir.await("both recordings imported") { keys.all { runBlocking { dao.queryByDeviceFileKey(it) } != null } }
        val coordinator = FileSyncCoordinator.getInstance(app)
        coordinator.onAppForeground()
        val settled = System.currentTimeMillis() + 1_000
        RecorderOnAir.await("a second more") { System.currentTimeMillis() > settled }
        assertTrue(runBlocking { coordinator.deletionCoordinator.repository.refresh() }.isEmpty())
        assertEquals(held, synchronized(recorder) { recorder.recordings.toList() })
        assertTrue(recorder.heard.toString(), recorder.heard.none { it.startsWith("APP&D&") })
    }

    /**
     * A recording that comes over empty fails its transfer: the task ends PARTIAL_DONE with that file
     * FAILED and left for a later import, its original stays on the clip, and the other one is
     * imported and deleted.
     */
    @Test
    fun aFileThatFailsToTransferEndsThePartialTaskAndStaysForRetry() {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:63", name = "Hera_EE63").apply {
            recordings.removeAt(2); recordings[1] = recordings[1].copy(seconds = 0)
        }
        val (good, empty) = recorder.recordings.toList()
        bindAndChoose(recorder, "clip.partial@example.com", deleteAfterImport = true)

        val coordinator = FileSyncCoordinator.getInstance(app)
        RecorderOnAir.await("the import ended") { coordinator.importTaskRepository.task.value?.phase == ImportTaskPhase.PARTIAL_DONE }
        RecorderOnAir.await("the imported original deleted") { synchronized(recorder) { recorder.recordings == listOf(empty) } }
        val task = coordinator.importTaskRepository.task.value!!
        val emptyKey = SyncedDeviceFileStore.buildKey(recorder.address, empty.dir, empty.file)
        assertEquals(ImportFileState.FAILED, task.fileByKey(emptyKey)!!.state)
        assertEquals(listOf(emptyKey), task.files.filter { it.state.isResumable() }.map { it.key(task.deviceMac) })
        assertNull(runBlocking { dao.queryByDeviceFileKey(emptyKey) })
        assertArrayEquals(good.audio, File(runBlocking { dao.queryByDeviceFileKey(SyncedDeviceFileStore.buildKey(recorder.address, good.dir, good.file)) }!!.audioFilePath!!).readBytes())
        assertTrue(recorder.heard.toString(), "APP&D&${empty.dir}&${empty.file}" !in recorder.heard)
    }
}
