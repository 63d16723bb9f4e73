/*
 * Drives HomeActivity's home tab through device work: deletions queued in the file-sync
 * coordinator's repository, a cached review count, recordings on an MR20 and on a Hera clip
 * recorder, and a newer recorder firmware offer. Each test first signs in or binds a device, then
 * builds the activity through homeFragment, which polls until the fragment tagged as home exists.
 * The coordinator, the recording manager and the firmware check settle asynchronously, so the
 * waits go through RecorderOnAir.await or TestSignIn.await, which keep polling a condition. The
 * tests reach shared singletons through the application, and each test uses its own account email
 * and device address.
 */
package com.bravavio.aiows.android.home.view

import android.widget.TextView
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.DeviceAutoImportStore
import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.box.device.FirmwareUpgradeActivity
import com.bravavio.aiows.android.box.device.RecorderOnAir
import com.bravavio.aiows.android.box.filesync.DeviceDeletionSource
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTarget
import com.bravavio.aiows.android.box.filesync.DeviceFileReviewCountCache
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.HomeSyncProjection
import com.bravavio.aiows.android.box.filesync.Mr20ImportTest
import com.bravavio.aiows.android.box.filesync.SyncedDeviceFileStore
import com.bravavio.aiows.android.box.recording.RecordingManager
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.stubs.device.Mr20DeviceStandIn
import com.bravavio.aiows.android.stubs.device.RecorderDeviceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/** The home tab's device jobs: the task bar's deletion line, the header's count of device files awaiting review and the capsule's recording stop. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HomeDeviceTasksTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()

        /**
         * Only the deletion targets use this address; the other tests pass their own.
         */
        private const val MAC = "AA:BB:CC:DD:EE:61"
    }

    /**
     * A getter, so the application is read again at each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun homeFragment(): HomeFragment {
        // After setup, the window focus change is delivered before the wait for the home fragment
        // begins.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup().windowFocusChanged(true).get()
        // The predicate below assigns this before it can return true, so the value is set when the
        // wait ends.
        lateinit var fragment: HomeFragment
        RecorderOnAir.await("the home tab") {
            (activity.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) as? HomeFragment)
                ?.also { fragment = it } != null
        }
        return fragment
    }

    /**
     * Builds a HERA_CLIP target on MAC. Its key comes from SyncedDeviceFileStore.buildKey with the
     * same directory and file name that the target itself carries, so the key and the target
     * agree.
     */
    private fun target(file: String) =
        DeviceDeletionTarget(DeviceType.HERA_CLIP, MAC, SyncedDeviceFileStore.buildKey(MAC, "20260101", file), "20260101", file, 60, 4096)

    /**
     * The count is used both to choose the plural form and as its format argument. For example,
     * tasksTitle(2) picks the form for two and puts 2 into the text.
     */
    private fun tasksTitle(count: Int) = AppLocaleResolver.quantityString(app, R.plurals.card_source_tasks_count, count, count)

    @Test
    fun theBarTellsTheRecorderFilesWaitingToBeDeleted() {
        TestSignIn.onboarded("home.deletion@example.com")
        val fragment = homeFragment()
        val bar = fragment.mBinding.homeTaskSummaryBar
        val title = bar.findViewById<TextView>(R.id.import_bar_title)
        val subtitle = bar.findViewById<TextView>(R.id.import_bar_subtitle)
        // currentAccount()!! fails the test unless the onboarded sign-in has given the coordinator
        // an account.
        val deletion = FileSyncCoordinator.getInstance(app).deletionCoordinator
        val account = deletion.currentAccount()!!
        // Pairs each target with null and queues all of them as MANUAL deletions in a single
        // prepareDeviceDeletions call, run through RecorderOnAir.call.
        fun queue(vararg files: String) = RecorderOnAir.call {
            deletion.repository.prepareDeviceDeletions(account, files.map { target(it) to null }, DeviceDeletionSource.MANUAL)
        }

        // Two files of a recorder that is not connected are queued for deletion: the bar counts them and says they wait for it.
        queue("REC_0001.opus", "REC_0002.opus")
        // The title must equal the plural text for 2, so both files have to be counted together.
        RecorderOnAir.await("the deletion line") { bar.isVisible && title.text.toString() == tasksTitle(2) }
        assertEquals(app.getString(R.string.card_source_waiting_offline), subtitle.text.toString())

        // Another screen claims the result of both: the bar counts only the file queued after.
        deletion.claimResultFeedback(deletion.repository.tasks.value.map { it.id }.toSet(), account, required = true, owner = this)
        queue("REC_0003.opus")
        // With the first two claimed, only REC_0003 is left, so the title must read as
        // tasksTitle(1).
        RecorderOnAir.await("the unclaimed file alone") { title.text.toString() == tasksTitle(1) }
    }

    @Test
    fun theHeaderCountsTheRecorderFilesAwaitingReview() {
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:62", name = "Hera_EE62")
        RecorderOnAir.bindOnScreen(recorder, "home.review@example.com")
        // The recorder's settings page verified three files still to review.
        DeviceFileReviewCountCache.write(DeviceRef(recorder.address, DeviceType.HERA_CLIP).normalizedMac, 3)
        val fragment = homeFragment()
        val pill = fragment.deviceStatusView.findViewById<TextView>(R.id.device_status_pill)
        // Compares the pill's tag, not its text, with PendingImport(3), matching the count written
        // above.
        RecorderOnAir.await("the pending count") { pill.tag == HomeSyncProjection.PillState.PendingImport(3) }
    }

    @Test
    fun theCapsuleStopEndsTheMr20sRecording() {
        // The device's recordings are cleared, so binding it leaves nothing to import.
        val device = Mr20DeviceStandIn(address = "C0:FF:EE:20:00:65", name = "YLF_0065").apply { recordings.clear() }
        // The phone's own storage has room (Robolectric's reports none).
        ShadowStatFs.registerStats(app.getExternalFilesDir(null) ?: app.filesDir, 100_000, 50_000, 50_000)
        // Borrows Mr20ImportTest's helpers to bind the device on screen for this account and
        // confirm its automatic import.
        Mr20ImportTest().run { confirmAutomaticImport(bindOnScreen(device, "home.capsule.stop@example.com")) }
        val recorder = RecordingManager.getInstance(app)
        // Waits until the recording manager no longer has its authority pending, and only then
        // builds home.
        RecorderOnAir.await("the recorder's state confirmed") { !recorder.recordingAuthorityPending.value }
        val capsule = homeFragment().deviceStatusView
        val recordingRow = capsule.findViewById<android.view.View>(R.id.capsule_recording_group)
        val stop = capsule.findViewById<android.view.View>(R.id.capsule_recording_stop)

        // The MR20 records (started as the home's mic does): the capsule shows it with its stop button.
        val session = BleDeviceManager.getInstance(app).currentDeviceControlSession()!!
        // On each poll, if recording is already on, the wait ends. Otherwise the poll asks for a
        // start through RecorderOnAir.call, and the trailing && false keeps the poll false. So the
        // start is requested again every round until isRecording turns true.
        RecorderOnAir.await("the recording started") { recorder.isRecording.value || RecorderOnAir.call { recorder.requestHomeRecordingStart(session) } && false }
        RecorderOnAir.await("the recording capsule") { recordingRow.isVisible && stop.isVisible && stop.isEnabled }

        // Its stop stops the recording on the device, and the capsule leaves the recording state.
        stop.performClick()
        RecorderOnAir.await("the recording stopped") { device.recording == null && !recorder.isRecording.value }
        // The device's full heard log is the failure message, so a miss shows every command the
        // device received.
        assertTrue(device.heard.toString(), "YJJ_BLE&STO" in device.heard)
        RecorderOnAir.await("the idle capsule") { !recordingRow.isVisible }
    }

    @Test
    fun theCapsuleStopEndsAHeraClipRecordingStartedOnItsButtonAndItIsImported() {
        val dao = HeraLedgerDatabase.getInstance(app).cardFileInfoEntityDao()
        // Index 2 is removed before index 1, so the second removal still hits the original second
        // recording. The single() below then proves that exactly one recording is left.
        val recorder = RecorderDeviceStandIn(address = "AA:BB:CC:DD:EE:66", name = "Hera_EE66").apply { recordings.removeAt(2); recordings.removeAt(1) }
        // A recording counts as imported once the ledger database holds a row under its device
        // file key, built from the recorder's address, directory and file. The query is wrapped in
        // runBlocking so it can run inside a polling predicate.
        fun imported(held: RecorderDeviceStandIn.Recording) =
            runBlocking { dao.queryByDeviceFileKey(SyncedDeviceFileStore.buildKey(recorder.address, held.dir, held.file)) } != null
        RecorderOnAir.bindOnScreen(recorder, "home.capsule.clip@example.com")
        val manager = BleDeviceManager.getInstance(app)
        // Turns automatic import on for the recorder under the current account generation; the
        // write's result must be true.
        assertTrue(DeviceAutoImportStore.write(DeviceRef(recorder.address, DeviceType.HERA_CLIP), AccountEpochGates.get(app).snapshot().generation, true))
        // The link is dropped and then restored with userInitiated after import is turned on, so
        // this reconnect happens with the setting already in place.
        manager.disconnectDevice()
        RecorderOnAir.await("the link gone") { !manager.isConnected() }
        manager.requestReconnectPairedDevice(userInitiated = true)
        // single() fails unless exactly one recording is held on the recorder.
        val held = recorder.recordings.single()
        // The held recording is imported on connecting, and its batch is over once home has shown its success.
        RecorderOnAir.await("the held recording imported") { imported(held) && FileSyncCoordinator.getInstance(app).importTaskRepository.task.value == null }

        val recorderState = RecordingManager.getInstance(app)
        // As in the MR20 test, home is built only once the recorder's state is no longer pending.
        RecorderOnAir.await("the recorder's state confirmed") { !recorderState.recordingAuthorityPending.value }
        val capsule = homeFragment().deviceStatusView
        val recordingRow = capsule.findViewById<android.view.View>(R.id.capsule_recording_group)
        val stop = capsule.findViewById<android.view.View>(R.id.capsule_recording_stop)
        // The recorder's own button starts a recording: the capsule shows it; its stop ends it on the recorder.
        recorder.pressButton()
        RecorderOnAir.await("the recording capsule") { recordingRow.isVisible && stop.isVisible && stop.isEnabled }
        // The duration must reach 3,000 before stop is pressed, so the recording has length to
        // import.
        RecorderOnAir.await("a few seconds recorded") { recorderState.recordingDuration.value >= 3_000 }
        stop.performClick()
        RecorderOnAir.await("the recording stopped") { recorder.recordingFile == null && !recorderState.isRecording.value }
        RecorderOnAir.await("the idle capsule") { !recordingRow.isVisible }
        // last() is the recording the button press added, after the held one.
        val made = recorder.recordings.last()
        RecorderOnAir.await("the recording imported") { imported(made) }
    }

    private fun bindWithFirmware(address: String, email: String) {
        // The name is built from the address. For example, "AA:BB:CC:DD:EE:63" keeps "EE:63", the
        // colon is removed, and the name becomes "Hera_EE63".
        RecorderOnAir.bindOnScreen(RecorderDeviceStandIn(address = address, name = "Hera_" + address.takeLast(5).replace(":", "")), email)
        // The recorder's versions are read, as its settings page does.
        BleDeviceManager.getInstance(app).queryDeviceFirmwareVersions()
        // The wait is on the stored preference, so home later reads a known recorder version of
        // 1.2.0.
        RecorderOnAir.await("the versions read") { SharedPreferencesUtil.deviceFirmwareVersion == "1.2.0" }
    }

    /**
     * Returns the latest dialog only while it is showing and contains the prompt title, and null
     * otherwise. This makes it usable both as await's poll and as a plain absence check.
     */
    private fun firmwarePrompt() = ShadowDialog.getLatestDialog()
        ?.takeIf { it.isShowing && TestSignIn.shows(it.window!!.decorView, app.getString(R.string.firmware_home_prompt_title)) }

    @Test
    fun aNewerRecorderFirmwareIsOfferedOnHomeAndOpensTheUpgrade() {
        bindWithFirmware("AA:BB:CC:DD:EE:63", "home.firmware@example.com")
        val fragment = homeFragment()
        // The recorder runs 1.2.0 and the backend offers 1.2.1: home prompts once it has checked.
        val prompt = TestSignIn.await("the firmware prompt", stepMs = 50) { firmwarePrompt() }
        // The offered version has to appear somewhere among the prompt's shown texts.
        assertTrue(TestSignIn.shownTexts(prompt.window!!.decorView).any { it.contains("1.2.1") })
        prompt.findViewById<android.view.View>(R.id.primary_button).performClick()
        RecorderOnAir.await("the upgrade page") {
            // nextStartedActivity is read on every poll; the started component must be
            // FirmwareUpgradeActivity.
            shadowOf(fragment.requireActivity()).nextStartedActivity?.component?.className == FirmwareUpgradeActivity::class.java.name
        }
    }

    @Test
    fun aFirmwarePromptPutOffIsNotShownAgain() {
        bindWithFirmware("AA:BB:CC:DD:EE:64", "home.firmware.later@example.com")
        homeFragment()
        TestSignIn.await("the firmware prompt", stepMs = 50) { firmwarePrompt() }
            .findViewById<android.view.View>(R.id.secondary_button).performClick()
        RecorderOnAir.await("the prompt closed") { firmwarePrompt() == null }
        // Home opens again with the same offer: its receipt is kept, so no prompt comes back.
        homeFragment()
        // 40 rounds of 100 ms of main-looper time plus 100 ms of real sleep give about 4 s on each
        // clock, enough for the check to run and for a prompt to appear if it were going to.
        repeat(40) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(100) }
        assertEquals(null, firmwarePrompt())
    }
}
