/*
 * Opens the detail page's speakers sheet from its header row, renames a speaker to "Ana" and
 * saves. The test then waits for the transcript list to show that name, and for some segment of
 * the card's raw transcript on the server to carry it as the speaker name.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.auth.TestSignIn
import android.view.View
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.trans.TransFixture.texts
import kotlinx.coroutines.rx3.await
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FigEditSpeakersSheetTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** A speaker renamed in the page's speakers sheet is saved for the card and labels that speaker's lines. */
    @Test
    fun speakerRenamedInTheSheetLabelsTheirLines() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("one-on-one.m4a")
        val activity = TransFixture.openDetail(cardId)
        activity.findViewById<View>(R.id.transcriptSpeakersHeaderRow).performClick()
        // findViewById returns null until the sheet's dialog holds the edit button, so await polls
        // until the button exists.
        val edit = await("the speakers sheet") { dialog().findViewById<View>(R.id.figEditSpeakerEdit) }
        edit.performClick()
        // The edit click brings up the name input, and the new name is typed there before saving.
        dialog().findViewById<EditText>(R.id.figEditSpeakerInput).setText("Ana")
        dialog().findViewById<View>(R.id.figEditSpeakersSave).performClick()

        val list = activity.findViewById<View>(R.id.recordingTranscriptSpeakerList)
        // contains on the list of texts needs a view whose whole text is "Ana", not just text that
        // includes it.
        await("the renamed lines") { texts(list).takeIf { it.contains("Ana") } }
        // The save reaches the server asynchronously, so the server read is polled as well instead
        // of being checked once.
        await("the saved name") {
            TestSignIn.onIo(stepMs = 50) { ApiClient.getApiService().getRawTranscripts(cardId).await() }.data!!.segments.orEmpty()
                .takeIf { s -> s.any { it.speakerName == "Ana" } }
        }
    }
}
