package com.bravavio.aiows.android.box.device

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.filesync.SyncedDeviceFileStore
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Issue 10 job 2 (2): on the device file page of a bound recorder, with automatic import off, the
 * recording the user ticks is imported when the import button is tapped, and only that one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeviceFilePageImportTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun theRecordingTickedOnTheFilePageIsImported() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:52", name = "Hera_EE52")
        RecorderOnAir.bindOnScreen(recorder, "clip.manual@example.com")

        val page = Robolectric.buildActivity(DeviceFileManagerActivity::class.java, Intent(app, DeviceFileManagerActivity::class.java)).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.fileRecyclerView)
        RecorderOnAir.await("the files listed") { page.viewModel.currentPayload() != null && (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val files = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.directoryFileRecyclerView)
        files.measure(0, 0); files.layout(0, 0, 1080, 1920)
        files.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.checkbox).performClick()
        val chosen = page.viewModel.selectedKeys.single()
        RecorderOnAir.await("the import button shown") { page.findViewById<View>(R.id.importButton).visibility == View.VISIBLE }
        page.findViewById<View>(R.id.importButton).performClick()

        val keys = recorder.recordings.associateWith { SyncedDeviceFileStore.buildKey(recorder.address, it.dir, it.file) }
        val held = recorder.recordings.single { "${it.dir}/${it.file}" == chosen }
        RecorderOnAir.await("the chosen recording imported") { runBlocking { dao.queryByDeviceFileKey(keys.getValue(held)) } != null }
        assertArrayEquals(held.audio, File(runBlocking { dao.queryByDeviceFileKey(keys.getValue(held)) }!!.audioFilePath!!).readBytes())
        (recorder.recordings - held).forEach { assertNull(it.file, runBlocking { dao.queryByDeviceFileKey(keys.getValue(it)) }) }
        assertEquals(1, recorder.heard.count { it.startsWith("APP&U&") })
    }
}
