/*
 * Drives the recording detail page as a user would. It waits until the translation controller
 * offers translation, opens the recording menu, picks translation and then the French entry, which
 * it finds by view tag. It then waits for the transcript list to show each line both as written
 * and with a "[fr] " prefix.
 */
package com.bravavio.aiows.android.trans.translation

import com.bravavio.aiows.android.auth.TestSignIn
import android.view.View
import android.view.ViewGroup
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.trans.TransFixture.texts
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingTranslationControllerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()

        /**
         * Searches depth first for the first view whose tag equals the string, testing the root
         * before its children in child order. Returns null when no view matches.
         */
        fun withTag(root: View, tag: String): View? = when {
            root.tag == tag -> root
            root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { withTag(root.getChildAt(it), tag) }
            else -> null
        }
    }

    /** Translating into French from the page's menu shows each transcript line's translation under it. */
    @Test
    fun translationChosenFromTheMenuShowsUnderEachTranscriptLine() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("sales-call.m4a"))
        // takeIf turns false into null, so await keeps polling until entryAvailable becomes true.
        await("translation to be offered") { activity.translationController.entryAvailable.takeIf { it } }

        activity.findViewById<View>(R.id.recordingMenuBtn).performClick()
        dialog().findViewById<View>(R.id.recordingMoreTranslation).performClick()
        // The language option carries its code as its tag; '!!' fails the test if the dialog has
        // no view tagged "fr".
        withTag(dialog(), "fr")!!.performClick()

        val list = activity.findViewById<View>(R.id.recordingTranscriptSpeakerList)
        // Waits for any line with the prefix, then checks that both the translated line and the
        // original line are shown.
        val shown = await("the French lines") { texts(list).takeIf { t -> t.any { it.startsWith("[fr] ") } } }
        assertTrue(shown.contains("[fr] This is the stand-in transcript of sales-call.m4a."))
        assertTrue(shown.contains("This is the stand-in transcript of sales-call.m4a."))
    }
}
