package com.bravavio.aiows.android.home.view

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.eventbus.RecordingMiniBarEvent
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.QuotaCheckRequest
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.service.PendingPhoneCards
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.trans.ShadowOsRename
import com.bravavio.aiows.android.trans.ToneMicrophone
import com.bravavio.aiows.android.trans.view.AudioRecordActivity
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.upload.AudioUploadManager
import com.bravavio.aiows.android.upload.OwnedAudioUpload
import com.bravavio.aiows.android.upload.UploadStatus
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A phone recording started from the home tab's mic: the mic opens the recording page, which asks for
 * the microphone and starts the foreground recorder service for the signed-in account; stopped on the
 * page, the recording becomes a card, its detail opens and its audio uploads.
 */
@RunWith(RobolectricTestRunner::class)
// The recorder publishes its finished file with Os.rename, which Robolectric leaves undone.
@Config(shadows = [ShadowOsRename::class])
class HomePhoneRecordingTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun micStartsTheRecorderForTheSignedInAccount() {
        val app = RuntimeEnvironment.getApplication()
        // What Android does for the app: the granted microphone, and the service that bindService reaches.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = Robolectric.buildService(PhoneRecordingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PhoneRecordingService::class.java), service.onBind(null))
        val userId = TestSignIn.onboarded("recorder@example.com")

        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup().get()
        TestSignIn.waitFor(stepMs = 50) { home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME)?.isResumed == true }
        openRecordingPage(home)
        val start = shadowOf(app).nextStartedService
        assertEquals(PhoneRecordingService::class.java.name, start.component?.className)
        assertEquals("com.bravavio.aiows.android.action.PHONE_RECORDING_START", start.action)
        assertEquals(userId, start.getStringExtra("user_id"))
        assertEquals(AccountEpochGates.fingerprintFor(userId), start.getStringExtra("epoch_owner"))

        // The recorder is also bound (to follow it); then, signed out, the mic says so and opens and starts nothing.
        assertEquals(null, shadowOf(app).nextStartedService.action)
        HybridAuthManager.getInstance(app).logoutAndRevokeSession()
        home.findViewById<View>(R.id.micButton).performClick()
        TestSignIn.waitFor(stepMs = 50) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.recording_quota_check_unavailable) }
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }

    /** Home's mic opens the recording page, brought up as Android does. */
    private fun openRecordingPage(home: HomeActivity): AudioRecordActivity {
        home.findViewById<View>(R.id.micButton).performClick()
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AudioRecordActivity::class.java.name, page.component?.className)
        return Robolectric.buildActivity(AudioRecordActivity::class.java, page).setup().get()
    }

    /** The home screen [recordAndStop] opened. */
    private lateinit var home: ActivityController<HomeActivity>

    private fun textView(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Signs [email] in, opens home (the user agreeing to AI data use when [consent]), records about
     * 1.5 s from the mic's page (a 440 Hz tone at the microphone's pace), leaves the page and comes
     * back through the floating bar, pauses and resumes there and stops with the page's stop;
     * returns the page.
     */
    private fun recordAndStop(email: String, consent: Boolean): AudioRecordActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ToneMicrophone.on()
        val service = Robolectric.buildService(PhoneRecordingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PhoneRecordingService::class.java), service.onBind(null))
        TestSignIn.onboarded(email)
        this.home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup()
        val home = this.home.get()
        TestSignIn.waitFor(stepMs = 50) { home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME)?.isResumed == true }
        // The app's consent dialog, accepted (unless an earlier test's consent is still in the process's preferences).
        if (consent && !AiConsentGate.isAccepted()) {
            AiConsentGate.ensureAccepted(home, {})
            textView(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.ai_consent_accept))!!.performClick()
        }
        val first = openRecordingPage(home)
        // What Android does with the foreground start: the service runs the command.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        TestSignIn.waitFor(stepMs = 50) { service.isRecording() && service.getRecordingDuration() >= 1_500 }
        // Minimized, the page leaves while the recording goes on; home's floating bar opens it again.
        first.findViewById<View>(R.id.recordingMinimizeGlyph).performClick()
        assertTrue(first.isFinishing)
        TestSignIn.waitFor(stepMs = 50) { home.findViewById<View>(R.id.recordingMiniBar).isShown }
        home.findViewById<View>(R.id.recordingMiniBar).performClick()
        val page = Robolectric.buildActivity(AudioRecordActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(service.isRecording())
        TestSignIn.waitFor(stepMs = 50) { page.findViewById<TextView>(R.id.offline_recording_time).text.toString() != "00:00" }
        val state = page.findViewById<TextView>(R.id.recordingStateLabel)
        page.findViewById<View>(R.id.recordLeftBtn).performClick()
        TestSignIn.waitFor(stepMs = 50) { state.text.toString() == app.getString(R.string.pro_flow_audio_pause) }
        // Resumed with the button's label, which acts as the button.
        page.findViewById<View>(R.id.recordLeftText).performClick()
        TestSignIn.waitFor(stepMs = 50) { state.text.toString() == app.getString(R.string.notification_recording) }
        page.findViewById<View>(R.id.recordCenterBtn).performClick()
        return page
    }

    @Test
    fun stoppedRecordingBecomesACardAndUploads() {
        val app = RuntimeEnvironment.getApplication()
        val page = recordAndStop("stopper@example.com", consent = true)
        // The page gives way to the new card's detail.
        val detail = TestSignIn.await("the card's detail", stepMs = 50) { shadowOf(app).nextStartedActivity }
        assertEquals(RecordingDetailV3Activity::class.java.name, detail.component?.className)
        assertTrue(page.isFinishing)
        val uploads = AudioUploadManager.getInstance(app)
        val task = TestSignIn.onIo(stepMs = 50) { uploads.getAllTasks() }.single()
        assertEquals(task.cardId, detail.getStringExtra("extra_card_id"))
        assertTrue(task.localFilePath.endsWith(".mp3"))
        // The worker's step (WorkManager does not run it under Robolectric).
        assertEquals(AudioUploadManager.UploadResult.SUCCESS, TestSignIn.onIo(stepMs = 50) { uploads.processNextTask() })
        val uploaded = TestSignIn.onIo(stepMs = 50) { uploads.getAllTasks() }.single()
        assertEquals(UploadStatus.UPLOADED, uploaded.status)
        val card = TestSignIn.onIo(stepMs = 50) { ApiClient.apiService.getCard(task.cardId, OwnedAudioUpload.capture(app)!!).await() }
        assertEquals(uploaded.objectKey, card.data.payload.info?.audioRef?.objectKey)
        // The card is in the home list's cache, and the recorder has let go of its session.
        assertEquals(task.cardId, TestSignIn.onIo(stepMs = 50) { CardRepository.getInstance(app).queryCardById(task.cardId) }?.card_id)
        assertEquals(false, PhoneRecordingService.hasUnfinishedRecording())
        // The upload's bind started the server's transcription: the card's transcript reads back, naming the uploaded recording.
        val transcript = TestSignIn.onIo(stepMs = 50) { ApiClient.apiService.getRawTranscripts(task.cardId).await() }
        assertEquals("This is the stand-in transcript of ${java.io.File(task.localFilePath).name}.",
            transcript.data!!.segments!!.first().content)
        // Deleted, the card is listed in the trash.
        TestSignIn.onIo(stepMs = 50) { CardRepository.getInstance(app).deleteCard(task.cardId) }
        val trashed = TestSignIn.onIo(stepMs = 50) { ApiClient.apiService.getTrashedCards().await() }.data.orEmpty()
        assertEquals(listOf(task.cardId), trashed.map { it.cardId })
    }

    @Test
    fun withoutAiConsentTheStoppedRecordingStaysOnThePhoneUntilConsentIsGiven() {
        val app = RuntimeEnvironment.getApplication()
        val page = recordAndStop("no-consent@example.com", consent = false)
        TestSignIn.waitFor(stepMs = 50) { !PhoneRecordingService.hasUnfinishedRecording() }
        // The page says so and gives way, and the floating bar no longer shows a recording.
        TestSignIn.waitFor(stepMs = 50) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.recording_saved_offline_will_sync) }
        assertTrue(page.isFinishing)
        assertEquals(false, EventBus.getDefault().getStickyEvent(RecordingMiniBarEvent.State::class.java).isRecording)
        // No card and no upload: the recording is kept in the phone's pending list for later.
        assertTrue(TestSignIn.onIo(stepMs = 50) { AudioUploadManager.getInstance(app).getAllTasks() }.isEmpty())
        val pending = TestSignIn.onIo(stepMs = 50) { PendingPhoneCards.visiblePending(app) }.single()
        assertEquals(null, pending.cardId)
        assertTrue(java.io.File(pending.localPath).length() > 0)

        // The user agrees to AI data use on another screen and comes back: home's list starts again
        // and the kept recording becomes its card, with its audio queued for upload.
        AiConsentGate.ensureAccepted(home.get(), {})
        textView(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.ai_consent_accept))!!.performClick()
        home.pause().stop().start().resume()
        val fragment = home.get().supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) as HomeFragment
        val cardId = TestSignIn.await("the recording's card on home") {
            fragment.messages.filterIsInstance<HomeCardTask.Card>().firstNotNullOfOrNull { it.cardVo?.card_id }
        }
        TestSignIn.waitFor(stepMs = 50) { TestSignIn.onIo { PendingPhoneCards.visiblePending(app) }.isEmpty() }
        assertEquals(cardId, TestSignIn.onIo(stepMs = 50) { AudioUploadManager.getInstance(app).getAllTasks() }.single().cardId)
    }

    @Test
    fun aRefusedMicrophoneIsSaidOnThePage() {
        val app = RuntimeEnvironment.getApplication()
        TestSignIn.onboarded("refused@example.com")
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup().get()
        TestSignIn.waitFor(stepMs = 50) { home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME)?.isResumed == true }
        val page = openRecordingPage(home)
        // The page asks for the microphone; the user refuses it.
        val request = shadowOf(page).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.no_recording_permission), page.findViewById<TextView>(R.id.recordingStateLabel).text.toString())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun theQuotaBannerShowsWhenTheDaysQuotaRunsLow() {
        val app = RuntimeEnvironment.getApplication()
        TestSignIn.onboarded("quota-low@example.com")
        // 55 of the day's 60 free minutes recorded today.
        val quota = TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-long", "transcript", "All-hands",
                Payload(info = InfoData(title = "All-hands", meetingDuration = 55 * 60_000L)), recordingSource = 2)).await()
            ApiClient.apiService.checkQuota(QuotaCheckRequest()).await().data!!
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup().get()
        TestSignIn.waitFor(stepMs = 50) { home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME)?.isResumed == true }
        val page = openRecordingPage(home)
        val banner = page.findViewById<TextView>(R.id.quotaBanner)
        TestSignIn.waitFor(stepMs = 50) { banner.isShown }
        assertEquals(app.getString(R.string.quota_recording_nearly_exhausted_dated, "5", QuotaResetDate.format(app, quota.resetAt)), banner.text.toString())
    }
}
