package com.bravavio.aiows.android.box.filesync

import android.content.ComponentName
import android.view.View
import android.widget.TextView
import androidx.work.WorkManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.stubs.backend.BackendStandIn
import com.bravavio.aiows.android.upload.UploadStatusActivity
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.bravavio.aiows.android.box.device.RecorderOnAir.findByText

/**
 * With AI consent given, an MR20 recording the import has committed to the ledger
 * (RoomImportedRecordingLedger, as the MR20 engine's RecordingSink writes it) is released to the
 * cloud by the coordinator, handed to FileSyncService's upload queue, put to OSS and reaches its
 * cloud card, which carries the row's object key.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Mr20CloudReleaseTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * A getter, so every use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Gives AI consent the way the app asks for it: its consent dialog, accepted. */
    private fun giveConsent() {
        // The consent gate needs an activity to show its dialog on; the upload status page is
        // built and set up only to host it.
        val host = Robolectric.buildActivity(UploadStatusActivity::class.java).setup().get()
        AiConsentGate.ensureAccepted(host, onAccepted = {})
        RecorderOnAir.await("the consent dialog accepted") {
            // The wait ends once consent is recorded or the accept button has been found and
            // clicked; with no dialog yet the block returns false and polling goes on.
            AiConsentGate.isAccepted() || run {
                val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() ?: return@run false
                findByText(dialog.window!!.decorView, app.getString(R.string.ai_consent_accept))?.performClick() != null
            }
        }
    }

    @Test
    fun committedMr20ImportIsUploadedAndReachesItsCloudCard() {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        RecorderOnAir.signIn("mr20.cloud@example.com")
        TestSignIn.online(app)
        val service = Robolectric.buildService(FileSyncService::class.java).create()
        // Registers the built service's binder for its component, so app code that binds
        // FileSyncService gets this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FileSyncService::class.java), service.get().onBind(null))
        giveConsent()

        val coordinator = FileSyncCoordinator.getInstance(app)
        val device = DeviceRef("C0:FF:EE:20:00:01", DeviceType.MR20)
        val name = "2025-03-01 09-30-00"
        // 95 × 16 = 1520 bytes, derived from the name's hash, so the content is fixed for this
        // name and can be compared byte for byte at the end.
        val audio = ByteArray(95 * 16) { (name.hashCode() + it * 7).toByte() }
        // Written under the import recordings directory so the ledger row points at a real file
        // for the upload to read.
        val file = File(FileSyncCoordinator.importRecordingsDir(app), "$name.mp3").apply { parentFile!!.mkdirs(); writeBytes(audio) }
        val recording = ImportedRecording(device, "2025-03-01", name, SyncedDeviceFileStore.recordingId(name), null, 95,
            audio.size.toLong(), file.path, "audio/mpeg")
        runBlocking { RoomImportedRecordingLedger(dao, coordinator::currentOwnerFingerprint).record(recording) }
        // Uses the account generation current after sign-in, as the MR20 import's own task
        // identity would.
        val identity = ImportTaskIdentity(AccountEpochGates.get(app).snapshot().generation, DeviceType.MR20, device.mac, "mr20-task", 1)
        coordinator.releaseImportedRecordingToCloud(ImportedRecordingEvent(identity, recording), null)

        // Polls until the row exists and has a card id; await hands back that row.
        val row = TestSignIn.await("the recording's cloud card") {
            runBlocking { dao.queryByDeviceFileKey(recording.deviceFileKey()) }?.takeIf { it.cardId != null }
        }
        // The card is fetched from the API, and its audio reference is taken from the payload.
        val ref = runBlocking { ApiClient.apiService.getCard(row.cardId!!).await() }.data.payload.info.audioRef!!
        assertEquals(row.objectKey, ref.objectKey)
        // The bytes served at the card's cloud URL equal those written, so the whole file was put.
        assertArrayEquals(audio, URL(ref.cloudUrl).readBytes())
        service.destroy()
    }

    /**
     * A failed recording retried from the card list while the queue is uploading joins the recordings still
     * waiting behind the running upload, and they are all uploaded.
     */
    @Test
    fun aRetryFromTheCardListKeepsTheRecordingsWaitingInTheQueue() {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        RecorderOnAir.signIn("clip.retry@example.com")
        TestSignIn.online(app)
        val service = Robolectric.buildService(FileSyncService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FileSyncService::class.java), service.get().onBind(null))
        giveConsent()
        // The recovery run that sign-in and consent schedule is over before the recordings are written.
        TestSignIn.waitFor("the recovery run over") { WorkManager.getInstance(app).getWorkInfosForUniqueWork("box_recovery").get().all { it.state.isFinished } }
        val ledger = RoomImportedRecordingLedger(dao, FileSyncCoordinator.getInstance(app)::currentOwnerFingerprint)
        // Four clip recordings, oldest first: the first fills several OSS parts; the last one's upload failed before.
        val rows = listOf(1_000_000, 2_000, 3_000, 4_000).mapIndexed { i, size ->
            val name = "REC_004$i"
            val file = File(FileSyncCoordinator.importRecordingsDir(app), "$name.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { (it % 89).toByte() }) }
            val recording = ImportedRecording(DeviceRef("C0:FF:EE:20:00:03", DeviceType.HERA_CLIP), "2025-03-03", name, name, 1_000L * (i + 1), 20,
                size.toLong(), file.path, "audio/mpeg")
            // Each row is read back right after recording, so rows holds the stored entities with
            // their ids.
            runBlocking { ledger.record(recording); dao.queryByDeviceFileKey(recording.deviceFileKey())!! }
        }
        // Only the last row is set to STATUS_UPLOAD_FAIL, the state a retry from the card list
        // starts from.
        val failed = rows.last().copy(status = CardFileInfoEntity.STATUS_UPLOAD_FAIL).also { runBlocking { dao.update(it) } }
        val stall = CountDownLatch(1).also { BackendStandIn.ossStall = it }
        // Parts counted from here on belong to this test, hence the drop below.
        val sentBefore = BackendStandIn.ossPartUploads.size

        // The recovery worker's rebuild of the ledger's waiting rows; the first upload hangs after its first part.
        TestSignIn.onIo { service.get().requestOrderedQueueRebuild(dao.queryAll(), null, 0) }
        // Part number 1 among the newly sent parts shows the first recording's upload is under way
        // and now held.
        TestSignIn.waitFor("part 1 of the first recording") { 1 in BackendStandIn.ossPartUploads.drop(sentBefore) }
        // The retry, as the card list asks for it; the stall ends once the service has admitted it.
        val running = service.get().serviceScope.coroutineContext.job.children.toSet()
        // Clears earlier start intents so nextStartedService is the one the retry call sends.
        shadowOf(app).clearStartedServices()
        FileSyncService.reUpLoadFileCard(app, "", DeviceFileSyncManager.DeviceFile("", failed.fileName, failed.duration, "", null), failed.id, failed.deviceFileKey)
        // Delivers the retry's intent to the same service instance by hand.
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        // Admitted once no child job outside the earlier snapshot remains, meaning the retry did
        // not leave a separate job running.
        TestSignIn.waitFor("the retry admitted") { service.get().serviceScope.coroutineContext.job.children.all { it in running } }
        // The stall is removed before the latch opens, so later parts are not held again.
        BackendStandIn.ossStall = null
        stall.countDown()

        rows.forEach { row ->
            TestSignIn.await<CardFileInfoEntity>("the upload of ${row.fileName}") {
                // A row counts as uploaded once it has an object key and its status is at least
                // STATUS_UPLOAD.
                runBlocking { dao.queryById(row.id) }?.takeIf { it.objectKey != null && it.status >= CardFileInfoEntity.STATUS_UPLOAD }
            }
        }
        // Destroyed only after every row has been uploaded.
        service.destroy()
    }

    /** The release rules: AI consent comes first, and only MR20 imports are requested for the cloud. */
    @Test
    fun releaseIsHeldWithoutConsentAndForOtherRecorders() {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        RecorderOnAir.signIn("mr20.held@example.com")
        val coordinator = FileSyncCoordinator.getInstance(app)
        val ledger = RoomImportedRecordingLedger(dao, coordinator::currentOwnerFingerprint)
        // The release store is built straight on the DAO, so its block reasons are seen without
        // the coordinator or service.
        val store = ImportedRecordingCloudReleaseStore(dao)
        fun imported(type: DeviceType, name: String): ImportedRecording {
            // 320 bytes, matching the size each recording declares.
            val file = File(FileSyncCoordinator.importRecordingsDir(app), "$name.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(320) { it.toByte() }) }
            return ImportedRecording(DeviceRef("C0:FF:EE:20:00:02", type), "2025-03-02", name, name, null, 20, 320L, file.path, "audio/mpeg")
                .also { runBlocking { ledger.record(it) } }
        }
        val mr20 = imported(DeviceType.MR20, "2025-03-02 14-15-00")
        val clip = imported(DeviceType.HERA_CLIP, "REC_0001")
        // Both release calls use this one owner, so only the consent flag and the device type
        // differ between them.
        val owner = coordinator.currentOwnerFingerprint()

        // MR20 import without consent is blocked for consent.
        val withoutConsent = runBlocking { store.release(mr20.deviceFileKey(), DeviceType.MR20, owner, aiConsentAccepted = false) }
        assertEquals(ImportedRecordingCloudReleaseResult.Blocked(ImportedRecordingCloudReleaseBlockReason.AI_CONSENT_REQUIRED), withoutConsent)
        // Consent is given here, yet a clip recording is still blocked, as its release was never
        // requested.
        val otherRecorder = runBlocking { store.release(clip.deviceFileKey(), DeviceType.HERA_CLIP, owner, aiConsentAccepted = true) }
        assertEquals(ImportedRecordingCloudReleaseResult.Blocked(ImportedRecordingCloudReleaseBlockReason.RELEASE_NOT_REQUESTED), otherRecorder)
    }
}
