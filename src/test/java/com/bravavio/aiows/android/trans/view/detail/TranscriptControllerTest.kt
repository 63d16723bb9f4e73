package com.bravavio.aiows.android.trans.view.detail

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment
import com.bravavio.aiows.android.common.view.FigRecordingAudioPlayerView
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.voiceprint.VoiceprintSettingsStore
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TranscriptControllerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Signs in with contacts recognition on and a contact "Bo" known from an earlier recording, then
     * names the first speaker of [cardId] as Bo with the "learn the voice" choice in the page's speakers sheet.
     */
    private fun enrolFirstSpeakerAsBo(cardId: String) {
        TestSignIn.onIo(stepMs = 50) { VoiceprintSettingsStore.enableContacts(authorization = true, regionLimits = true).await() }
        TestSignIn.recording("Intro", "Bo", "Bo introduces the team.")
        val activity = TransFixture.openDetail(cardId)
        activity.findViewById<View>(R.id.transcriptSpeakersHeaderRow).performClick()
        await("the speakers sheet") { dialog().findViewById<View>(R.id.figEditSpeakerEdit) }.performClick()
        await("Bo's chip") {
            val chips = dialog().findViewById<ViewGroup>(R.id.figEditSpeakersFrequentChips)
            (0 until chips.childCount).map { chips.getChildAt(it) }.firstOrNull { it.contentDescription == "Bo" }
        }.performClick()
        dialog().findViewById<View>(R.id.learningIntentEnrollRow).performClick()
        dialog().findViewById<View>(R.id.figEditSpeakersSave).performClick()
        await("the save") { true.takeIf { !ShadowDialog.getLatestDialog().isShowing } }
    }

    /**
     * The first row's voiceprint feedback in the speakers sheet of [cardId]'s page opened anew with its card, as the home
     * list opens it, once the page's transcript load has come back.
     */
    private fun feedbackOnNextLoad(cardId: String): String {
        val card = TestSignIn.onIo(stepMs = 50) { ApiClient.getApiService().getCard(cardId).await() }.data
        val activity = Robolectric.buildActivity(
            RecordingDetailV3Activity::class.java,
            RecordingDetailV3Activity.newInstance(app, sourceCard = card, cardId = cardId, openTranscript = true),
        ).setup().get()
        return await("the voiceprint feedback") {
            if (ShadowDialog.getLatestDialog()?.isShowing != true) {
                activity.findViewById<View>(R.id.transcriptSpeakersHeaderRow).performClick()
                return@await null
            }
            val result = dialog().findViewById<TextView>(R.id.figEditSpeakerLearningResult)
            if (!result.isShown) dialog().findViewById<View>(R.id.figEditSpeakersClose).performClick()
            result.text.toString().takeIf { result.isShown }
        }
    }

    /** A speaker named as a contact with the enrol intent shows as enrolled in the speakers sheet on the next load. */
    @Test
    fun speakerNamedWithTheEnrolIntentShowsEnrolled() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("long-talk.m4a", durationSec = 60.0)
        enrolFirstSpeakerAsBo(cardId)
        assertEquals(app.getString(R.string.voiceprint_feedback_enrolled_fmt, "Bo"), feedbackOnNextLoad(cardId))
    }

    /** A speaker with too little audio of their own (1.5 s of a 3 s recording) shows the insufficient-audio message. */
    @Test
    fun speakerWithTooLittleAudioShowsInsufficientAudio() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("short-talk.m4a", durationSec = 3.0)
        enrolFirstSpeakerAsBo(cardId)
        assertEquals(app.getString(R.string.voiceprint_feedback_insufficient_audio), feedbackOnNextLoad(cardId))
    }

    /**
     * For segments that give only start_ms, the sentence that began at 1 s shows 00:01 and is the one marked as playing
     * at 1.5 s of audio.
     */
    @Test
    fun playingSentenceFollowsSegmentsWithOnlyAStartTime() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording())
        val list = activity.findViewById<ViewGroup>(R.id.recordingTranscriptSpeakerList)
        val playing = await("the playing sentence") {
            val rows = (0 until list.childCount).map { list.getChildAt(it) }
            // The page's own transcript, from its cache or the server, may come in after these segments: they are given again.
            if (rows.none { TransFixture.texts(it).contains("Third") }) {
                activity.transcriptController.renderSegments(listOf(
                    RawTranscriptSegment(startMs = 0, content = "First"),
                    RawTranscriptSegment(startMs = 1_000, content = "Second"),
                    RawTranscriptSegment(startMs = 2_000, content = "Third"),
                ))
                activity.findViewById<FigRecordingAudioPlayerView>(R.id.transcriptHeaderPlayer).onPositionUpdate!!(1_500)
                return@await null
            }
            rows.firstOrNull { it.findViewById<View>(R.id.transcriptSpeakerWave).isShown }
        }
        val shown = TransFixture.texts(playing)
        assertTrue(shown.toString(), "Second" in shown && "00:01" in shown)
    }
}
