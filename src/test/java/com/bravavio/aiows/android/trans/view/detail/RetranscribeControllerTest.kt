/*
 * Tests retranscription from the recording page's menu: the language sheet picks one language, and
 * the page shows a success notice and then a transcript made in that language.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.auth.TestSignIn
import android.view.View
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.trans.TransFixture.texts
import com.bravavio.aiows.android.trans.TransFixture.withText
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RetranscribeControllerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** From the page's menu a transcribed recording is transcribed again in the language picked, and the page says so. */
    @Test
    fun retranscriptionFromTheMenuRunsInThePickedLanguage() {
        val app = RuntimeEnvironment.getApplication()
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("offsite.m4a"))

        activity.findViewById<View>(R.id.recordingMenuBtn).performClick()
        dialog().findViewById<View>(R.id.recordingMoreRetranscribe).performClick()
        // The latest dialog can still be the menu, so the test waits for a showing dialog that has
        // the language sheet's done button.
        val sheet = await("the language sheet") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.tl_done) != null } }
        // Single-language mode is chosen before picking French, so only that language is
        // requested.
        sheet.findViewById<View>(R.id.tl_mode_single).performClick()
        withText(sheet.window!!.decorView, "Français")!!.performClick()
        sheet.findViewById<View>(R.id.tl_done).performClick()

        await("the notice") { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.retranscribe_succeeded) } }
        val list = activity.findViewById<View>(R.id.recordingTranscriptSpeakerList)
        // The new transcript reports "fr" as the requested language, where a first transcription
        // reports "auto".
        await("the new transcript") { texts(list).takeIf { t -> t.any { it.contains("Language requested: fr.") } } }
    }
}
