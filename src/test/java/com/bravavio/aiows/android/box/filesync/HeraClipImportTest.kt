package com.bravavio.aiows.android.box.filesync

import android.content.ComponentName
import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceBindingPhase
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.home.view.HomeFragment
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.upload.UploadStatusActivity
import kotlinx.coroutines.rx3.await
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
 * The recordings a clip bound on screen imports show on home as cards (their ledger
 * rows while they have no cloud card), and with AI consent they are handed to the upload queue and
 * put to OSS.
 * A recorder bound on screen, with automatic import on, has its recordings read over BLE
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
        // The batch goes on to the recording just made; the test ends once it is over.
        RecorderOnAir.await("the batch over") { FileSyncCoordinator.getInstance(app).importTaskRepository.task.value?.phase != ImportTaskPhase.RUNNING }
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

    private var syncService: ServiceController<FileSyncService>? = null

    @After
    fun stopSyncService() {
        syncService?.destroy()
    }

    /** Binds [recorder] on screen, picks automatic import on its preference page and waits for the ledger rows. */
    private fun bindAndImport(recorder: RecorderDeviceStandIn, email: String, consent: Boolean): List<String> {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val page = RecorderOnAir.bindOnScreen(recorder, email)
        val manager = BleDeviceManager.getInstance(app)
        RecorderOnAir.await("the clip bound and its control link ready") {
            manager.bindingProcessor.currentState(recorder.address)?.phase == DeviceBindingPhase.BOUND && manager.isControlLinkReady()
        }
        TestSignIn.onIo("the name", 50) { MemoryRepository.saveIdentity(listOf("Tester"), null).await() }
        if (consent) {
            TestSignIn.online(app)
            val service = Robolectric.buildService(FileSyncService::class.java).create().also { syncService = it }
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FileSyncService::class.java), service.get().onBind(null))
            AiConsentGate.ensureAccepted(Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get(), onAccepted = {})
            RecorderOnAir.await("the consent dialog accepted") {
                AiConsentGate.isAccepted() || ShadowDialog.getLatestDialog()?.window?.decorView
                    ?.let { findByText(it, app.getString(R.string.ai_consent_accept)) }?.performClick() != null
            }
        }
        page.findViewById<View>(R.id.option_import_automatic).performClick()
        page.findViewById<View>(R.id.btn_primary).performClick()
        val keys = recorder.recordings.map { SyncedDeviceFileStore.buildKey(recorder.address, it.dir, it.file) }
        RecorderOnAir.await("both recordings imported") { keys.all { runBlocking { dao.queryByDeviceFileKey(it) } != null } }
        return keys
    }

    @Test
    fun aRecordingMadeOnTheClipAfterAnImportIsImportedWithoutTheRecordingsImportedBefore() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:35", name = "Hera_EE35").apply { recordings.removeAt(2) }
        val held = recorder.recordings.toList()
        bindAndImport(recorder, "clip.after@example.com", consent = false)
        val tasks = FileSyncCoordinator.getInstance(app).importTaskRepository
        RecorderOnAir.await("the import over and its success shown") { tasks.task.value == null }
        // The clip's own record button, pressed again a second and a half later.
        recorder.pressButton()
        val pressedAt = System.currentTimeMillis()
        RecorderOnAir.await("the recording running") { RecordingManager.getInstance(app).isRecording.value && System.currentTimeMillis() - pressedAt > 1_500 }
        recorder.pressButton()
        val made = recorder.recordings.last()
        val key = SyncedDeviceFileStore.buildKey(recorder.address, made.dir, made.file)
        RecorderOnAir.await("the new recording imported") { runBlocking { dao.queryByDeviceFileKey(key) } != null }
        assertArrayEquals(made.audio, File(runBlocking { dao.queryByDeviceFileKey(key) }!!.audioFilePath!!).readBytes())
        // The recordings imported before are asked of the clip once, by the first import only.
        held.forEach { file -> assertEquals(recorder.heard.toString(), 1, recorder.heard.count { it == "APP&U&${file.dir}&${file.file}" }) }
    }

    @Test
    fun theSyncServiceStartedForAnImportIsItsForegroundHost() {
        val app = RuntimeEnvironment.getApplication()
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:36", name = "Hera_EE36").apply { recordings.removeAt(2) }
        bindAndImport(recorder, "clip.host@example.com", consent = true)
        // Robolectric only records the starts; each reaches the running service as the platform would hand it on.
        shadowOf(app).allStartedServices.filter { it.component?.className == FileSyncService::class.java.name }
            .forEachIndexed { i, start -> syncService!!.get().onStartCommand(start, 0, i + 1) }
        assertTrue(FileSyncService.ownsForegroundImportHost())
    }

    private fun home(): HomeFragment {
        val activity = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(RuntimeEnvironment.getApplication())).setup().get()
        return TestSignIn.await("home") { activity.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) as? HomeFragment }
    }

    @Test
    fun importedRecordingsShowOnHomeAsTheirRowsBeforeUpload() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:33", name = "Hera_EE33").apply { recordings.removeAt(2) }
        val keys = bindAndImport(recorder, "clip.home@example.com", consent = false)
        val fragment = home()
        RecorderOnAir.await("both recordings on home") {
            fragment.messages.filterIsInstance<HomeCardTask.Card>().mapNotNull { it.cardFileInfoEntity?.deviceFileKey }.toSet() == keys.toSet()
        }
    }

    @Test
    fun importedRecordingsAreUploadedOnceImported() {
        val app = RuntimeEnvironment.getApplication()
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        // Three recordings: each imported one joins the upload queue behind those still waiting.
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:34", name = "Hera_EE34")
        val keys = bindAndImport(recorder, "clip.upload@example.com", consent = true)
        keys.forEachIndexed { i, key ->
            TestSignIn.await<CardFileInfoEntity>("the upload of $key") {
                runBlocking { dao.queryByDeviceFileKey(key) }?.takeIf { it.objectKey != null && it.status >= CardFileInfoEntity.STATUS_UPLOAD }
            }
            // The uploaded file gets its own cloud card, bound to its object (not status 5, create failed); the 50:10
            // one, after 30:20 and 10:45, runs out of the day's 60 minutes: it fails for quota and its bind is refused.
            TestSignIn.await<CardFileInfoEntity>("the card of $key") {
                runBlocking { dao.queryByDeviceFileKey(key) }?.takeIf {
                    if (i < 2) it.cardId != null && it.status >= CardFileInfoEntity.STATUS_BIND_OK else it.status == CardFileInfoEntity.STATUS_BIND_FAIL
                }
            }
        }
        // Each recording is one card on home: the card the server made for its device file, which its row is bound to,
        // and the refused one's card, failed for quota.
        val cards = keys.take(2).map { runBlocking { dao.queryByDeviceFileKey(it) }!!.cardId }
        val fragment = home()
        fun shown() = fragment.messages.filterIsInstance<HomeCardTask.Card>().mapNotNull { it.cardVo }
        RecorderOnAir.await("the recordings' cards on home") { shown().map { it.card_id }.containsAll(cards) && shown().size == 3 }
        assertEquals(5, shown().single { it.card_id !in cards }.payload.temp?.meetingTaskStatus)
    }
}
