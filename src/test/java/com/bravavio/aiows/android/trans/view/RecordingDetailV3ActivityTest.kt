/*
 * Robolectric tests that drive the recording detail page against the test backend. Each test signs
 * in, creates a recording through TransFixture, opens its detail page, clicks views and reads back
 * the text they show. Results that arrive later, such as the summary, the chat answer, playback
 * state and the highlighted search match, are read through await with a lambda that returns null
 * until the awaited state shows. The backend is set up once for the whole class; each test signs
 * in again and makes its own recording.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.auth.TestSignIn
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.home.view.ChatHostActivity
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.PlaybackSpeedMediaPlayer
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The Robolectric runner gives the tests a simulated Android framework on the JVM, so layouts
 * inflate and performClick dispatches listeners without a device.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingDetailV3ActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** A page opened again with only the card id (as search does) shows the transcript the first page showed. */
    @Test
    fun recordingOpenedAgainShowsItsTranscript() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("weekly-sync.m4a")
        // Both pages are built from the card id alone, so the second one must rebuild its
        // transcript for the two lists to match.
        val first = texts(TransFixture.openDetail(cardId).findViewById(R.id.recordingTranscriptSpeakerList))
        val again = texts(TransFixture.openDetail(cardId).findViewById(R.id.recordingTranscriptSpeakerList))
        // Without this check, two empty lists would also pass the equality below.
        assertTrue(again.any { it.contains("Language requested: auto.") })
        assertEquals(first, again)
    }

    /** The page's player plays the recording's audio: a tap on play starts it and it stops at its end. */
    @Test
    @Config(shadows = [PlaybackSpeedMediaPlayer::class])
    fun recordingPlaysItsAudioToTheEnd() {
        // The media player's decoder: any source plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        TransFixture.signIn()
        // The player is taken from the transcript controller, the object that owns playback on
        // this page.
        val player = TransFixture.openDetail(TransFixture.recording("weekly-sync.m4a")).transcriptController.transcriptPlayer

        player.findViewById<View>(R.id.audioPlayBtn).performClick()
        // Playback must be seen to start before the wait for its end. Without this step, the next
        // wait could pass before the click took effect.
        await("the recording playing") { true.takeIf { player.isPlaying() } }
        // The media info provider makes any source last 3,000 ms, so playback stops by itself once
        // that time has run.
        await("the recording's end") { true.takeIf { !player.isPlaying() } }
        // After the end, the play button is no longer selected.
        assertFalse(player.findViewById<View>(R.id.audioPlayBtn).isSelected)
    }

    /** An uploaded recording opens on its transcript, each line under its speaker, and its summary tab shows the summary. */
    @Test
    fun recordingShowsTranscriptBySpeakerAndSummary() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("weekly-sync.m4a"))

        val lines = texts(activity.findViewById(R.id.recordingTranscriptSpeakerList))
        assertTrue(lines.any { it.contains("Language requested: auto.") })
        // The title is the file name without its extension, "weekly-sync.m4a" giving
        // "weekly-sync".
        assertEquals("weekly-sync", activity.findViewById<TextView>(R.id.figRecordingTitle).text.toString())

        activity.findViewById<View>(R.id.recordingSummaryTab).performClick()
        val summary = activity.findViewById<TextView>(R.id.figSummaryBody)
        // The summary body fills in after the tab switch, so the test waits until it is shown and
        // not blank.
        await("the summary") { summary.text.toString().takeIf { summary.isShown && it.isNotBlank() } }
        assertEquals("weekly-sync: 4 transcript lines from 2 speakers.", summary.text.toString())
    }

    /** The top tabs switch between the meeting and the canvas; the AI chat tab opens a chat about this recording, which answers about it. */
    @Test
    fun topTabsShowCanvasAndChatAboutTheRecording() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("planning.m4a")
        val activity = TransFixture.openDetail(cardId)
        val canvas = activity.findViewById<View>(R.id.recordingCanvasContent)
        val transcript = activity.findViewById<View>(R.id.recordingTranscriptScroll)
        // The page opens on the meeting tab, so the canvas starts hidden.
        assertFalse(canvas.isShown)

        activity.findViewById<View>(R.id.recordingTabCanvas).performClick()
        assertTrue(canvas.isShown && activity.findViewById<View>(R.id.recordingTabCanvas).isSelected)
        // The canvas tab hides the meeting sub-tab bar along with the transcript.
        assertFalse(transcript.isShown || activity.findViewById<View>(R.id.recordingMeetingSubtabBar).isShown)
        activity.findViewById<View>(R.id.recordingTabMeeting).performClick()
        assertTrue(transcript.isShown && !canvas.isShown)

        activity.findViewById<View>(R.id.recordingTabAiChat).performClick()
        // The AI chat tab starts ChatHostActivity instead of switching a panel.
        // nextStartedActivity takes the intent the page sent.
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(ChatHostActivity::class.java.name, open.component?.className)
        // The host is built from the page's own intent, so the chat is about this recording.
        val host = Robolectric.buildActivity(ChatHostActivity::class.java, open).setup().get()
        await("the chat") { host.findViewById<TextView>(R.id.input_text) }.text = "What was said?"
        host.findViewById<View>(R.id.rightAudioBtn).performClick()
        val answer = await("the answer") {
            texts(host.findViewById(R.id.chat_recycler_view)).firstOrNull { it.startsWith("You asked: \"What was said?\".") }
        }
        // The answer quotes the recording's title and the same summary line the summary tab shows.
        assertTrue(answer, answer.contains("About \"planning\": planning: 4 transcript lines from 2 speakers."))
    }

    /** The search button opens the transcript's find bar: a word in two lines is counted, and the next step moves the current match to the second line. */
    @Test
    fun transcriptSearchStepsThroughTwoMatches() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("standup.m4a"))
        activity.findViewById<View>(R.id.recordingSearchBtn).performClick()
        val input = activity.findViewById<EditText>(R.id.transcriptSearchInput)
        val count = activity.findViewById<TextView>(R.id.transcriptSearchCount)
        val next = activity.findViewById<View>(R.id.transcriptSearchNext)
        assertTrue(input.isShown)

        input.setText("nowhere said")
        // A phrase found in no line shows the no-result text, and next is disabled.
        assertEquals(activity.getString(R.string.transcript_search_no_result), count.text.toString())
        assertFalse(next.isEnabled)

        input.setText("the")
        // "the" is found once in each of two lines, so the count reads match 1 of 2.
        assertEquals(activity.getString(R.string.transcript_search_count_fmt, 1, 2), count.text.toString())
        next.performClick()
        assertEquals(activity.getString(R.string.transcript_search_count_fmt, 2, 2), count.text.toString())
        // At the last match next is disabled, so the search does not wrap to the first match.
        assertFalse(next.isEnabled)
        val list = activity.findViewById<RecyclerView>(R.id.recordingTranscriptSpeakerList)
        val current = ContextCompat.getColor(activity, R.color.fig_transcript_search_hit_current)
        // The second row may not be bound yet, so findViewHolderForAdapterPosition can return
        // null. The lambda keeps returning null until that row's body carries the current-match
        // colour.
        val body = await("the second line's current match") {
            (list.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.transcriptSpeakerBody)?.text as? Spanned)
                ?.takeIf { text -> text.getSpans(0, text.length, BackgroundColorSpan::class.java).any { it.backgroundColor == current } }
        }
        val span = body.getSpans(0, body.length, BackgroundColorSpan::class.java).single { it.backgroundColor == current }
        // The query "the" highlights "The", so the match ignores case.
        assertEquals("The", body.substring(body.getSpanStart(span), body.getSpanEnd(span)))
    }
}
