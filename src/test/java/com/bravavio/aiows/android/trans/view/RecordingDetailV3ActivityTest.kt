package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.auth.TestSignIn
import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        val first = texts(TransFixture.openDetail(cardId).findViewById(R.id.recordingTranscriptSpeakerList))
        val again = texts(TransFixture.openDetail(cardId).findViewById(R.id.recordingTranscriptSpeakerList))
        assertTrue(again.any { it.contains("Language requested: auto.") })
        assertEquals(first, again)
    }

    /** An uploaded recording opens on its transcript, each line under its speaker, and its summary tab shows the summary. */
    @Test
    fun recordingShowsTranscriptBySpeakerAndSummary() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("weekly-sync.m4a"))

        val lines = texts(activity.findViewById(R.id.recordingTranscriptSpeakerList))
        assertTrue(lines.any { it.contains("Language requested: auto.") })
        assertEquals("weekly-sync", activity.findViewById<TextView>(R.id.figRecordingTitle).text.toString())

        activity.findViewById<View>(R.id.recordingSummaryTab).performClick()
        val summary = activity.findViewById<TextView>(R.id.figSummaryBody)
        await("the summary") { summary.text.toString().takeIf { summary.isShown && it.isNotBlank() } }
        assertEquals("weekly-sync: 4 transcript lines from 2 speakers.", summary.text.toString())
    }
}
