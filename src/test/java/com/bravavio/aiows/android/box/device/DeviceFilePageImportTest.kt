/*
 * Exercises the device file page of a recorder bound through the screens, with each test opening
 * DeviceFileManagerActivity itself. Ticking a row and tapping import, or using a row's action
 * sheet, starts an import. The tests confirm it by looking up each recording's
 * SyncedDeviceFileStore.buildKey key in the card file table and by counting the APP&U& commands
 * the recorder heard. Two private helpers open the page and lay out its nested lists so that rows
 * exist as views, and one of them also ticks the first file. Other tests cover an import refused
 * while recording, an imported file found by card-source search, and the filter chips and group
 * selection.
 */
package com.bravavio.aiows.android.box.device

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.filesync.DeviceImportStartResult
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.FileSyncService
import com.bravavio.aiows.android.box.filesync.SyncedDeviceFileStore
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.bean.RecordingSource
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.search.GlobalSearchRepository
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity
import com.bravavio.aiows.android.upload.UploadStatusActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import com.bravavio.aiows.android.box.device.RecorderOnAir.findByText

/**
 * On the device file page of a bound recorder, with automatic import off, the
 * recording the user ticks is imported when the import button is tapped, and only that one; while
 * the recorder records, the tap sends it no file and the import shows as paused by the recording.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeviceFilePageImportTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** Opens the device file page as the device settings page does; returns it and its first file's row. */
    private fun openPageAtTheFirstFile(): Pair<DeviceFileManagerActivity, View> {
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(DeviceFileManagerActivity::class.java, Intent(app, DeviceFileManagerActivity::class.java)).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.fileRecyclerView)
        // Waits for both a loaded payload and at least one adapter row, since the row lookups
        // below need a filled list.
        RecorderOnAir.await("the files listed") { page.viewModel.currentPayload() != null && (list.adapter?.itemCount ?: 0) > 0 }
        // Measuring and laying out the list in a 1080 by 1920 box creates view holders for its
        // visible positions, which findViewHolderForAdapterPosition needs. Position 0 is a
        // directory row that holds its own list of files.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val files = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.directoryFileRecyclerView)
        // The inner file list needs its own measure and layout pass before its first row can be
        // looked up.
        files.measure(0, 0); files.layout(0, 0, 1080, 1920)
        return page to files.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** Opens the device file page and ticks the first file listed. */
    private fun openPageAndTickTheFirstFile(): DeviceFileManagerActivity {
        val (page, row) = openPageAtTheFirstFile()
        // Ticking the first file's checkbox selects it. The import button is awaited rather than
        // assumed, in case it is shown after the click returns.
        row.findViewById<View>(R.id.checkbox).performClick()
        RecorderOnAir.await("the import button shown") { page.findViewById<View>(R.id.importButton).visibility == View.VISIBLE }
        return page
    }

    @Test
    fun aRecordingDeviceHasNoFileSentAndTheImportMarkedPaused() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:54", name = "Hera_EE54")
        RecorderOnAir.bindOnScreen(recorder, "clip.manualrec@example.com")
        val page = openPageAndTickTheFirstFile()
        val recording = RecordingManager.getInstance(app)
        // Recording starts after the tick and before the import tap, so the import is submitted
        // while isRecording is true.
        assertTrue(recording.startRecording())
        RecorderOnAir.await("recording") { recording.isRecording.value }

        page.findViewById<View>(R.id.importButton).performClick()

        // The submission state ends in Finished, which carries the start attempt's result. The
        // test reads that result from the view model, not from the page.
        RecorderOnAir.await("the submission over") { page.viewModel._importSubmission.value is DeviceFileManagerViewModel.ImportSubmissionState.Finished }
        val result = (page.viewModel._importSubmission.value as DeviceFileManagerViewModel.ImportSubmissionState.Finished).result
        // result.toString() is the failure message, so a wrong outcome shows which result came
        // back.
        assertTrue(result.toString(), result is DeviceImportStartResult.Rejected)
        assertTrue(FileSyncCoordinator.getInstance(app).pausedByRecording.value)
        // A Rejected result is not enough on its own: the coordinator must also report
        // pausedByRecording, and no APP&U& command may have reached the recorder.
        assertTrue(recorder.heard.toString(), recorder.heard.none { it.startsWith("APP&U&") })
    }

    @Test
    fun theRecordingTickedOnTheFilePageIsImported() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:52", name = "Hera_EE52")
        RecorderOnAir.bindOnScreen(recorder, "clip.manual@example.com")

        val page = openPageAndTickTheFirstFile()
        // After the single tick, selectedKeys holds one key in dir/file form, which is matched
        // against the recordings below.
        val chosen = page.viewModel.selectedKeys.single()
        page.findViewById<View>(R.id.importButton).performClick()

        // Maps every recording on the recorder to its database key, so both the chosen recording
        // and each untouched one can be looked up.
        val keys = recorder.recordings.associateWith { SyncedDeviceFileStore.buildKey(recorder.address, it.dir, it.file) }
        val held = recorder.recordings.single { "${it.dir}/${it.file}" == chosen }
        // The import counts as done once a row with the chosen key is in the card file table.
        // runBlocking calls the suspending query from inside the wait.
        RecorderOnAir.await("the chosen recording imported") { runBlocking { dao.queryByDeviceFileKey(keys.getValue(held)) } != null }
        // The file the row's audioFilePath points to must hold exactly the recording's audio
        // bytes.
        assertArrayEquals(held.audio, File(runBlocking { dao.queryByDeviceFileKey(keys.getValue(held)) }!!.audioFilePath!!).readBytes())
        (recorder.recordings - held).forEach { assertNull(it.file, runBlocking { dao.queryByDeviceFileKey(keys.getValue(it)) }) }
        // Exactly one APP&U& command was heard, matching the single recording imported.
        assertEquals(1, recorder.heard.count { it.startsWith("APP&U&") })
    }

    @Test
    fun aFilesMoreOpensItsActionSheetWhoseImportImportsIt() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:56", name = "Hera_EE56")
        RecorderOnAir.bindOnScreen(recorder, "clip.more@example.com")

        val (page, row) = openPageAtTheFirstFile()
        // The row's more button opens the action sheet, which the page keeps in fileActionDialog.
        // The action views are read from its window's decor view.
        row.findViewById<View>(R.id.rowMore).performClick()
        val sheet = page.fileActionDialog!!.window!!.decorView
        // isShown requires the import action to be visible on the sheet, not merely present in its
        // layout.
        assertTrue(sheet.findViewById<View>(R.id.actionImport).isShown)
        sheet.findViewById<View>(R.id.actionImport).performClick()

        val keys = recorder.recordings.associateWith { SyncedDeviceFileStore.buildKey(recorder.address, it.dir, it.file) }
        // A local function, so each call queries the table again. It returns the recordings that
        // already have a row.
        fun imported() = recorder.recordings.filter { runBlocking { dao.queryByDeviceFileKey(keys.getValue(it)) } != null }
        RecorderOnAir.await("the file imported") { imported().isNotEmpty() }
        // single fails if the one tap imported more than one recording.
        val imported = imported().single()
        // The sheet must be dismissed once its import action has run.
        assertTrue(!page.fileActionDialog!!.isShowing)
        assertArrayEquals(imported.audio, File(runBlocking { dao.queryByDeviceFileKey(keys.getValue(imported)) }!!.audioFilePath!!).readBytes())
        assertEquals(1, recorder.heard.count { it.startsWith("APP&U&") })

        // The page opened again reads the file imported (its copy is on the phone), and its more opens the recording.
        RecorderOnAir.await("the import and its success hold over") { FileSyncCoordinator.getInstance(app).importTaskRepository.task.value == null }
        // A second page instance is opened, so the badge is read from a fresh load, not from the
        // first page's state.
        val (again, row2) = openPageAtTheFirstFile()
        // The first row is the file imported above, so its badge must read device_file_imported.
        assertEquals(app.getString(R.string.device_file_imported), row2.findViewById<TextView>(R.id.syncBadge).text.toString())
        row2.findViewById<View>(R.id.rowMore).performClick()
        // For an imported file, the more button starts an activity instead of opening the sheet.
        // The wait gives it time to start.
        RecorderOnAir.await("the recording opened") { shadowOf(again).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent that peekNextStartedActivity only looked at.
        assertEquals(AudioPlayV3Activity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFileImportedFromThePageIsFoundUnderTheCardSource() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        // The process-wide coordinator may keep an earlier test's ask to resume a batch a recording paused; a new process has none.
        FileSyncCoordinator.getInstance(app).clearResumeAsk("a new process")
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:57", name = "Hera_EE57")
        RecorderOnAir.bindOnScreen(recorder, "clip.source@example.com")
        // With AI consent the imported file goes on to its cloud card.
        TestSignIn.online(app)
        // The service is built by hand, and its binder is registered with the shadow application,
        // so binding to FileSyncService in this test returns this instance. syncService keeps the
        // controller so stopSyncService can destroy it.
        val service = Robolectric.buildService(FileSyncService::class.java).create().also { syncService = it }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FileSyncService::class.java), service.get().onBind(null))
        // ensureAccepted shows its dialog from an activity. onAccepted does nothing because the
        // wait below checks acceptance itself.
        AiConsentGate.ensureAccepted(Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get(), onAccepted = {})
        // On each pass, consent is either already accepted or the accept button is found by its
        // text in the latest dialog and clicked. The wait ends once either happens.
        RecorderOnAir.await("the consent dialog accepted") {
            AiConsentGate.isAccepted() || ShadowDialog.getLatestDialog()?.window?.decorView
                ?.let { findByText(it, app.getString(R.string.ai_consent_accept)) }?.performClick() != null
        }

        val (page, row) = openPageAtTheFirstFile()
        row.findViewById<View>(R.id.rowMore).performClick()
        // Starts the import from the first row's action sheet, as the previous test does.
        page.fileActionDialog!!.window!!.decorView.findViewById<View>(R.id.actionImport).performClick()
        // Keys cover every recording, so the waits below find the imported file whichever
        // recording it is.
        val keys = recorder.recordings.map { SyncedDeviceFileStore.buildKey(recorder.address, it.dir, it.file) }
        // Status values are compared as ordered stages. The first wait needs an objectKey and at
        // least STATUS_UPLOAD. The second needs a cardId and at least STATUS_BIND_OK, and it
        // returns that row.
        TestSignIn.await<CardFileInfoEntity>("the imported file's upload") {
            keys.firstNotNullOfOrNull { key -> runBlocking { dao.queryByDeviceFileKey(key) }?.takeIf { it.objectKey != null && it.status >= CardFileInfoEntity.STATUS_UPLOAD } }
        }
        val card = TestSignIn.await<CardFileInfoEntity>("the imported file's card") {
            keys.firstNotNullOfOrNull { key -> runBlocking { dao.queryByDeviceFileKey(key) }?.takeIf { it.cardId != null && it.status >= CardFileInfoEntity.STATUS_BIND_OK } }
        }

        // Global search's (and home's) source filter "Card" finds the Hera Clip file's card.
        val found = RecorderOnAir.call {
            // Searches recordings for the file name without its extension, filtered to the CARD
            // source's wire value.
            GlobalSearchRepository.search(card.fileName.substringBeforeLast('.'), "recordings", recordingSources = setOf(RecordingSource.CARD.wireValue))
        }
        // Exactly this card must come back. A non-Success outcome maps to null and fails the
        // comparison, and the outcome is shown in the message.
        assertEquals(found.toString(), listOf(card.cardId), (found as? GlobalSearchRepository.Outcome.Success)?.recordings?.items?.map { it.cardId })
    }

    @Test
    fun aChipListsOnlyItsRowsAndASelectedGroupShowsItsState() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:58", name = "Hera_EE58")
        RecorderOnAir.bindOnScreen(recorder, "clip.chips@example.com")
        val (page, _) = openPageAtTheFirstFile()
        // files() and firstGroup() re-read items on each call, so they reflect the state after
        // each chip click.
        fun files() = page.viewModel.items.value.filterIsInstance<DeviceFileListItem.File>()
        fun firstGroup() = page.viewModel.items.value.filterIsInstance<DeviceFileListItem.Directory>().first().row
        assertTrue(files().isNotEmpty())

        // Nothing is imported yet: the imported chip lists none of the pending rows.
        page.findViewById<View>(R.id.chipImported).performClick()
        // With nothing imported, the imported chip must leave no file rows, and the all chip must
        // bring them back.
        assertEquals(emptyList<DeviceFileListItem.File>(), files())
        page.findViewById<View>(R.id.chipAll).performClick()
        assertTrue(files().isNotEmpty())

        val list = page.findViewById<RecyclerView>(R.id.fileRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Clicking directorySelection on the first group row selects the whole group, which must
        // set its selectionState to ALL.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.directorySelection).performClick()
        RecorderOnAir.await("the group selected") { page.viewModel.selectedKeys.isNotEmpty() }
        assertEquals(DeviceFileGroupSelectionState.ALL, firstGroup().selectionState)
    }

    /**
     * Set only by the card-source test. Every other test leaves it null, so the safe call in
     * stopSyncService does nothing for them.
     */
    private var syncService: ServiceController<FileSyncService>? = null

    @After
    fun stopSyncService() {
        // Destroys the service built for the test after it ends, so it does not carry over into
        // the next test.
        syncService?.destroy()
    }
}
