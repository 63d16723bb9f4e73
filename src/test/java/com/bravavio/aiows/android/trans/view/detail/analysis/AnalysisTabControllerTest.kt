package com.bravavio.aiows.android.trans.view.detail.analysis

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
        val options = await("the sheet") { dialog().findViewById<ViewGroup>(R.id.newAnalysisList2)?.takeIf { it.childCount > 0 } }
        val option = options.getChildAt(0)
        val label = texts(option).first()
        option.findViewById<View>(R.id.newAnalysisRoot).performClick()
        dialog().findViewById<View>(R.id.newAnalysisAddBtn).performClick()

        val pills = activity.findViewById<View>(R.id.recordingAnalysisPillRow)
        await("the analysis tab") { texts(pills).takeIf { t -> t.any { it.contains(label) } } }
        assertTrue(texts(pills).toString(), texts(pills).any { it.contains(label) })
    }
}
