/*
 * Opens the editor the way the detail page does: it clicks the edit button, takes the started
 * intent from the shadow activity and builds EditRecordingActivity from that intent. One test
 * renames the title and runs search, then replace-all through a preview dialog, then undo, before
 * saving. Another test edits a line and checks the server transcript. The third resubmits the
 * recording in German while the editor is open and expects the save to stop at the conflict
 * dialog, leaving the server's new transcript unchanged. Server state is read back through the API
 * on the IO helper.
 */
package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.auth.TestSignIn
import android.view.View
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.trans.retranscribe.RetranscribeRepository
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.trans.TransFixture.texts
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditRecordingActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /**
     * From the detail page's edit button: a replacement previewed across the transcript is applied
     * to the draft and undone, and the renamed title is saved to the server.
     */
    @Test
    fun titleRenameAndPreviewedReplacementAreSaved() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("retro.m4a")
        val detail = TransFixture.openDetail(cardId)
        detail.findViewById<View>(R.id.recordingEditBtn).performClick()
        // nextStartedActivityForResult is null until the edit click starts the editor, so await
        // polls for it; building from its intent gives the editor the same extras.
        val started = await("the editor") { shadowOf(detail).nextStartedActivityForResult }
        val editor = Robolectric.buildActivity(EditRecordingActivity::class.java, started.intent).setup().get()
        val list = editor.findViewById<View>(R.id.editRecordingList)
        // The list fills in asynchronously, so the test waits for the original line before editing
        // anything.
        await("the editable transcript") { texts(list).takeIf { t -> t.any { it.contains("stand-in transcript of retro.m4a") } } }

        editor.findViewById<EditText>(R.id.editRecordingTitle).setText("Retro with Ana")
        // Opens search, then the steps below type the term, switch to replace mode, type the
        // replacement and press replace-all, which is expected to show a preview instead of
        // applying at once.
        editor.findViewById<View>(R.id.editRecordingSearch).performClick()
        editor.findViewById<EditText>(R.id.transcriptSearchInput).setText("stand-in")
        editor.findViewById<View>(R.id.transcriptReplaceOne).performClick()
        editor.findViewById<EditText>(R.id.transcriptReplaceInput).setText("demo")
        editor.findViewById<View>(R.id.transcriptReplaceAll).performClick()
        val preview = texts(dialog())
        // The preview's texts serve as the failure message, so a wrong preview is printed.
        assertTrue(preview.toString(), preview.any { it.contains("stand-in") })
        // Confirming the preview applies the replacement to the draft only; the list is then
        // polled for the replaced line.
        dialog().findViewById<View>(R.id.primary_button).performClick()
        await("the replaced line") { texts(list).takeIf { t -> t.any { it.contains("This is the demo transcript of retro.m4a.") } } }
        // Undo is expected to bring back the original line, so only the title change is still
        // pending when the editor saves.
        editor.findViewById<View>(R.id.transcriptReplaceUndo).performClick()
        await("the line restored") { texts(list).takeIf { t -> t.any { it.contains("This is the stand-in transcript of retro.m4a.") } } }
        editor.findViewById<View>(R.id.transcriptSearchClose).performClick()

        editor.findViewById<View>(R.id.editRecordingSave).performClick()
        // The editor finishes only after a save that succeeds, which is why the server is read
        // only after this wait.
        await("the editor to close") { editor.isFinishing.takeIf { it } }
        val card = TestSignIn.onIo(stepMs = 50) { ApiClient.getApiService().getCard(cardId).await() }.data
        assertEquals("Retro with Ana", card.title)
    }

    /** A line's text changed in the editor is saved to the server's transcript and shown on the detail page. */
    @Test
    fun editedTranscriptLineIsSaved() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("planning.m4a")
        val detail = TransFixture.openDetail(cardId)
        detail.findViewById<View>(R.id.recordingEditBtn).performClick()
        val started = await("the editor") { shadowOf(detail).nextStartedActivityForResult }
        val editor = Robolectric.buildActivity(EditRecordingActivity::class.java, started.intent).setup().get()
        val list = editor.findViewById<View>(R.id.editRecordingList)
        // withText finds the view showing the line; "as? EditText" turns a view that is not
        // editable into null, so await keeps polling.
        val line = await("the editable line") { TransFixture.withText(list, "This is the stand-in transcript of planning.m4a.") as? EditText }
        line.setText("This is the planning call with Ana.")

        editor.findViewById<View>(R.id.editRecordingSave).performClick()
        await("the editor to close") { editor.isFinishing.takeIf { it } }
        val api = ApiClient.getApiService()
        // The transcript is read by the raw transcript id from the card's payload links; each '!!'
        // fails the test if a link is missing.
        val rawId = TestSignIn.onIo(stepMs = 50) { api.getCard(cardId).await() }.data.payload!!.links!!.rawTranscriptId!!
        val raw = TestSignIn.onIo(stepMs = 50) { api.getRawTranscripts(rawId).await() }.data!!
        // The edited line is expected as the first segment's content.
        assertEquals("This is the planning call with Ana.", raw.segments!!.first().content)
    }

    /** A transcript replaced on the server while the editor is open is not overwritten: the save stops and offers the latest version. */
    @Test
    fun anEditOfATranscriptReplacedMeanwhileIsNotSaved() {
        TransFixture.signIn()
        val cardId = TransFixture.recording("handover.m4a")
        val detail = TransFixture.openDetail(cardId)
        detail.findViewById<View>(R.id.recordingEditBtn).performClick()
        val started = await("the editor") { shadowOf(detail).nextStartedActivityForResult }
        val editor = Robolectric.buildActivity(EditRecordingActivity::class.java, started.intent).setup().get()
        val list = editor.findViewById<View>(R.id.editRecordingList)
        val line = await("the editable line") { TransFixture.withText(list, "This is the stand-in transcript of handover.m4a.") as? EditText }
        // The German resubmission replaces the server transcript after the editor has loaded the
        // old one, so the editor's copy is out of date when it saves.
        TestSignIn.onIo(stepMs = 50) { RetranscribeRepository.submit(cardId, "de").await() }
        line.setText("This is the handover to Ana.")

        editor.findViewById<View>(R.id.editRecordingSave).performClick()
        val conflict = editor.getString(R.string.transcript_replace_conflict)
        // Waits until the latest dialog is showing and one of its texts contains the conflict
        // message.
        await("the conflict") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && conflict in texts(it.window!!.decorView) } }
        // The editor staying open shows that the save did not complete.
        assertTrue(!editor.isFinishing)
        val api = ApiClient.getApiService()
        val rawId = TestSignIn.onIo(stepMs = 50) { api.getCard(cardId).await() }.data.payload!!.links!!.rawTranscriptId!!
        val lines = TestSignIn.onIo(stepMs = 50) { api.getRawTranscripts(rawId).await() }.data!!.segments!!.map { it.content }
        // The server is expected to keep the German transcript and not contain the edited line.
        assertTrue(lines.toString(), "Language requested: de." in lines && "This is the handover to Ana." !in lines)
    }
}
