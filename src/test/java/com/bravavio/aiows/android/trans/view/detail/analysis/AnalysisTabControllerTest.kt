/*
 * Tests the analysis tab of the recording page. A standard analysis is picked from the
 * new-analysis sheet, a customised one is saved as a template, and a customised one with a blank
 * prompt is refused. Each test opens the tab, taps add to open the sheet, and then checks the pill
 * row or the custom tab body on the page.
 */
package com.bravavio.aiows.android.trans.view.detail.analysis

import com.bravavio.aiows.android.auth.TestSignIn
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.auth.TestSignIn.await
import com.bravavio.aiows.android.trans.TransFixture.dialog
import com.bravavio.aiows.android.trans.TransFixture.texts
import com.bravavio.aiows.android.trans.TransFixture.withText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalysisTabControllerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    /** A standard analysis picked in the new-analysis sheet runs on the transcript and opens as a tab of the page. */
    @Test
    fun analysisPickedInTheNewAnalysisSheetOpensAsATab() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("kickoff.m4a"))
        activity.findViewById<View>(R.id.recordingAnalysisTab).performClick()
        activity.findViewById<View>(R.id.recordingAnalysisAdd).performClick()
        // The sheet's option list fills after it opens, so the test waits until it has at least
        // one child.
        val options = await("the sheet") { dialog().findViewById<ViewGroup>(R.id.newAnalysisList2)?.takeIf { it.childCount > 0 } }
        val option = options.getChildAt(0)
        // The first option's label is kept so its new pill can be found by text.
        val label = texts(option).first()
        option.findViewById<View>(R.id.newAnalysisRoot).performClick()
        dialog().findViewById<View>(R.id.newAnalysisAddBtn).performClick()

        val pills = activity.findViewById<View>(R.id.recordingAnalysisPillRow)
        // The pill row shows the new tab once the analysis has run.
        await("the analysis tab") { texts(pills).takeIf { t -> t.any { it.contains(label) } } }
        assertTrue(texts(pills).toString(), texts(pills).any { it.contains(label) })
    }

    /** A customised analysis saved as a template runs on the transcript with its prompt, and the next new-analysis sheet offers it. */
    @Test
    fun customisedAnalysisSavedAsTemplateRunsAndIsOfferedAgain() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("planning.m4a"))
        activity.findViewById<View>(R.id.recordingAnalysisTab).performClick()
        activity.findViewById<View>(R.id.recordingAnalysisAdd).performClick()
        val customise = await("the sheet") { withText(dialog(), activity.getString(R.string.fig_new_analysis_customize)) }
        (customise.parent as View).performClick()
        await("the customise sheet") { dialog().findViewById<EditText>(R.id.customizeTitleInput) }.setText("Decisions")
        dialog().findViewById<EditText>(R.id.customizeCustomInput).setText("List the decisions")
        // The save row is tapped before generating, so the prompt is also kept as a template
        // called "Decisions".
        dialog().findViewById<View>(R.id.customizeSaveRow).performClick()
        dialog().findViewById<View>(R.id.customizeGenerateBtn).performClick()

        val body = activity.findViewById<View>(R.id.recordingCustomTabView)
        // The analysis body shows the prompt it ran with.
        val shown = await("the analysis") { texts(body).takeIf { it.contains("List the decisions") } }
        assertTrue(shown.toString(), shown.any { it.contains("This is the stand-in transcript of planning.m4a.") })
        activity.findViewById<View>(R.id.recordingAnalysisAdd).performClick()
        // The next new-analysis sheet lists the saved template by its title.
        await("the saved template") { withText(dialog(), "Decisions") }
    }

    /** A customised analysis with a blank prompt cannot be generated: nothing runs and no tab is added. */
    @Test
    fun customisedAnalysisWithBlankPromptDoesNotRun() {
        TransFixture.signIn()
        val activity = TransFixture.openDetail(TransFixture.recording("blank.m4a"))
        activity.findViewById<View>(R.id.recordingAnalysisTab).performClick()
        activity.findViewById<View>(R.id.recordingAnalysisAdd).performClick()
        val customise = await("the sheet") { withText(dialog(), activity.getString(R.string.fig_new_analysis_customize)) }
        (customise.parent as View).performClick()
        await("the customise sheet") { dialog().findViewById<EditText>(R.id.customizeTitleInput) }.setText("Decisions")
        // A prompt made only of spaces counts as blank.
        dialog().findViewById<EditText>(R.id.customizeCustomInput).setText("   ")
        val generate = dialog().findViewById<View>(R.id.customizeGenerateBtn)
        assertFalse(generate.isEnabled)
        // The disabled button is still clicked, to show the tap does nothing.
        generate.performClick()
        // Idling the main looper runs any work the click posted before the checks below.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog().isShown)
        // An empty pill row means no analysis tab was added.
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.recordingAnalysisPillRow).childCount)
    }
}
