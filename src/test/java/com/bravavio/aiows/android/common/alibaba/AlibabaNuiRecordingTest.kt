package com.bravavio.aiows.android.common.alibaba

import android.Manifest
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.service.PhoneRecordingService
import com.bravavio.aiows.android.common.service.RecordingManager
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.home.view.HomeActivity
import com.bravavio.aiows.android.trans.ShadowOsRename
import com.bravavio.aiows.android.trans.view.AudioRecordActivity
import com.bravavio.aiows.android.upload.AudioUploadManager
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * A phone recording transcribed online: [AlibabaNui] captures, joins the session's realtime meeting
 * at the backend and feeds the audio to the NUI dialog; stopped, the recording becomes a card.
 */
@RunWith(RobolectricTestRunner::class)
// The recorder publishes its finished file with Os.rename, which Robolectric leaves undone.
@Config(shadows = [ShadowOsRename::class])
class AlibabaNuiRecordingTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private fun textView(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Signs [email] in, agrees to AI data use and starts a recording from home's mic, in the build
     * mode that transcribes online (not offline on stop). The microphone gives a 440 Hz tone for
     * the first second, then silence, at its own pace. Returns once the meeting was joined.
     */
    private fun startRealtimeRecording(email: String): PhoneRecordingService {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var sample = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                for (i in 0 until sizeInBytes / 2) {
                    val v = if (sample < 16_000) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000)).toInt() else 0
                    sample++
                    audioData[offsetInBytes + 2 * i] = v.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        val service = Robolectric.buildService(PhoneRecordingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PhoneRecordingService::class.java), service.onBind(null))
        service.useOfflineTranscribeOnStop = false
        TestSignIn.onboarded(email)
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(app)).setup().get()
        TestSignIn.waitFor(stepMs = 50) { home.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME)?.isResumed == true }
        // The app's consent dialog, accepted (once: the answer is kept).
        if (!AiConsentGate.isAccepted()) {
            AiConsentGate.ensureAccepted(home, {})
            textView(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.ai_consent_accept))!!.performClick()
        }
        home.findViewById<View>(R.id.micButton).performClick()
        // The mic opens the recording page, which starts the recorder.
        Robolectric.buildActivity(AudioRecordActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        TestSignIn.waitFor(stepMs = 50) { !service.currentTaskId.isNullOrBlank() }
        return service
    }

    @Test
    fun realtimeRecordingJoinsTheMeetingAndBecomesACardOnStop() {
        val app = RuntimeEnvironment.getApplication()
        val service = startRealtimeRecording("realtime@example.com")
        assertTrue(service.currentTaskMeetingUrl!!.endsWith("/v3/aliyun/realtime-meetings/${service.currentTaskId}"))
        // The tone is one sentence of the transcript, timed on the recording.
        TestSignIn.waitFor(stepMs = 50) { service.getMessages().isNotEmpty() }
        val sentence = service.getMessages().single()
        assertEquals(true, sentence.isFinal)
        assertTrue("begins at ${sentence.beginTime}", sentence.beginTime!! < 100)
        assertTrue("ends at ${sentence.time}", sentence.time!! in 900L..1_100L)

        RecordingManager.getInstance().stopRecording()
        // Stopped, the session is let go once its card is made and its audio handed to upload.
        TestSignIn.waitFor(stepMs = 50) { !PhoneRecordingService.hasUnfinishedRecording() }
        val task = TestSignIn.onIo(stepMs = 50) { AudioUploadManager.getInstance(app).getAllTasks() }.single()
        assertTrue(task.localFilePath.endsWith("${service.recordingSessionId}.mp3"))
        TestSignIn.waitFor(stepMs = 50) { TestSignIn.onIo(stepMs = 50) { CardRepository.getInstance(app).queryCardById(task.cardId) } != null }
    }

    @Test
    fun aLanguageTheRealtimeServiceRefusesFallsBackToAutoOnTheSameMeeting() {
        val app = RuntimeEnvironment.getApplication()
        val service = startRealtimeRecording("refused-language@example.com")
        val taskId = service.currentTaskId
        // Korean is not on the stand-in's realtime list: the switch is refused before anything is torn down.
        assertTrue(RecordingManager.getInstance().selectTranscribeLanguage("ko"))
        TestSignIn.waitFor(stepMs = 50) { service.getTranscribeLanguage() == "auto" }
        assertEquals(taskId, service.currentTaskId)
        assertTrue(service.isRecording())
        // The meeting keeps transcribing: the tone still comes back as a sentence.
        TestSignIn.waitFor(stepMs = 50) { service.getMessages().isNotEmpty() }

        RecordingManager.getInstance().stopRecording()
        TestSignIn.waitFor(stepMs = 50) { !PhoneRecordingService.hasUnfinishedRecording() }
        assertEquals(1, TestSignIn.onIo(stepMs = 50) { AudioUploadManager.getInstance(app).getAllTasks() }.size)
    }

    @Test
    fun aRecordingEndedWithoutAStopClosesItsMeeting() {
        val service = startRealtimeRecording("ended-unstopped@example.com")
        val taskId = service.currentTaskId
        // The system ends the recording service while it still records: no stop reached the engine.
        service.onDestroy()
        TestSignIn.waitFor("the meeting closed", stepMs = 50) {
            ShadowLog.getLogsForTag("AlibabaNui").any { it.msg == "stopRealtimeMeeting done: $taskId" }
        }
    }
}
