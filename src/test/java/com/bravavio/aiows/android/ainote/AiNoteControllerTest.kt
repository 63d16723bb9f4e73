package com.bravavio.aiows.android.ainote

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.trans.TransFixture.texts
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The AI note of the recording page: read in the account's language, and regenerated in another. */
@RunWith(RobolectricTestRunner::class)
class AiNoteControllerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** The note loads (the header leaves "Loading data"); "AI note regenerate" in German then shows the German note. */
    @Test
    fun aiNoteLoadsAndRegeneratesInAnotherLanguage() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("weekly-sync.m4a"))
        activity.findViewById<View>(R.id.recordingSummaryTab).performClick()
        val header = activity.findViewById<View>(R.id.recordingHeader)
        val busy = listOf(activity.getString(R.string.loading_data), activity.getString(R.string.meeting_translation_pending))
        // Both conditions must hold: the controller's snapshot can be ready while the header still
        // shows a loading or translation-pending text. With stepMs 500 each turn moves the looper
        // clock by up to half a second.
        await("the AI note to load", stepMs = 500) {
            true.takeIf { activity.aiNoteController.snapshot?.status == "ready" && texts(header).none { it in busy } }
        }

        activity.findViewById<View>(R.id.recordingMenuBtn).performClick()
        dialog().findViewById<View>(R.id.recordingMoreAiNoteGeneration).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // The first entry keeps the preference; the languages follow in their order.
        val german = 1 + AiNoteLanguage.languages.indexOf("de")
        // Clicks the row as a tap would, with position and id both set to the computed index. For
        // example, if "de" were at index 2 of the languages, the row clicked is 3.
        picker.listView.performItemClick(picker.listView.adapter.getView(german, null, picker.listView), german, german.toLong())
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val summary = activity.findViewById<TextView>(R.id.figSummaryBody)
        // Returns as soon as the prefix appears, so the exact comparison below fails on a wrong
        // body instead of timing out.
        await("the German note", stepMs = 500) { summary.text.toString().takeIf { it.startsWith("[de] ") } }
        assertEquals("[de] weekly-sync: 4 transcript lines from 2 speakers.", summary.text.toString())
    }
}
