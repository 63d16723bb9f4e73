/*
 * Writes cards to the server for a freshly onboarded account, opens GlobalSearchActivity, types a
 * query into its input and polls the results view until the expected titles show. The first test
 * checks that a word from a card's content finds it, and that a query matching nothing hides the
 * results and shows the empty panel. The second test opens the filter sheet from the search screen
 * and picks the phone source. It then checks that the source-1 card drops out and that the filter
 * dot lights. The class-level backend is set up once, before any test.
 */
package com.bravavio.aiows.android.home.search

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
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

/** Search over a signed-in account's recordings, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class GlobalSearchActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    @Test
    fun searchFindsRecordingsByTheirContent() {
        TestSignIn.onboarded("home-search@example.com")
        // The creation call is awaited inside the IO helper, so the card is on the server before
        // the activity opens and searches.
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-retro", "transcript", "Sprint retro",
                Payload(content = "We agreed to move the launch to May", info = InfoData(title = "Sprint retro")), recordingSource = 1)).await()
        }
        val search = Robolectric.buildActivity(GlobalSearchActivity::class.java, GlobalSearchActivity.intent(RuntimeEnvironment.getApplication())).setup().get()
        val results = search.findViewById<View>(R.id.searchResults)
        search.findViewById<EditText>(R.id.searchInput).setText("launch")
        // "launch" appears only in the card's content, not in its title, so this wait passes only
        // if search matches on content.
        TestSignIn.waitFor(stepMs = 50) { "Sprint retro" in TestSignIn.shownTexts(results) }

        // Nothing matches: the empty panel, not the results.
        search.findViewById<EditText>(R.id.searchInput).setText("zebra")
        TestSignIn.waitFor(stepMs = 50) { search.findViewById<View>(R.id.searchEmptyPanel).isShown }
        // This check runs after the panel is shown, so the results view must be hidden at the same
        // time as the panel is visible.
        assertTrue(!results.isShown)
    }

    /**
     * Searches the view tree depth first for the first TextView whose text equals text exactly. It
     * returns null when nothing matches, and callers turn that into a failure with !!.
     */
    private fun viewWithText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { viewWithText(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun theFilterSheetsSourceNarrowsTheRecordingsFound() {
        TestSignIn.onboarded("home-search-filter@example.com")
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-clip", "transcript", "Clip standup",
                Payload(content = "The budget review moves to Friday", info = InfoData(title = "Clip standup")), recordingSource = 1)).await()
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-phone", "transcript", "Phone call",
                Payload(content = "Call about the budget numbers", info = InfoData(title = "Phone call")), recordingSource = 2)).await()
        }
        val app = RuntimeEnvironment.getApplication()
        val search = Robolectric.buildActivity(GlobalSearchActivity::class.java, GlobalSearchActivity.intent(app)).setup().get()
        val results = search.findViewById<View>(R.id.searchResults)
        search.findViewById<EditText>(R.id.searchInput).setText("budget")
        // Both cards have "budget" in their content, so with no filter both titles must show and
        // the dot must stay hidden.
        TestSignIn.waitFor(stepMs = 50) { TestSignIn.shownTexts(results).containsAll(listOf("Clip standup", "Phone call")) }
        assertTrue(!search.findViewById<View>(R.id.searchFilterDot).isShown)

        // The filter entry opens the sheet in its search form; the phone source, applied, leaves the phone's recording.
        search.findViewById<View>(R.id.searchFilterEntry).performClick()
        // The sheet is taken from the latest dialog's decor view, so it must be the dialog the
        // filter entry just opened.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(app.getString(R.string.ai_review_filter_title), sheet.findViewById<TextView>(R.id.filter_title).text.toString())
        // The phone source is the one expected to keep the card created with recordingSource 2.
        viewWithText(sheet, app.getString(R.string.filter_source_phone))!!.performClick()
        sheet.findViewById<View>(R.id.filter_apply).performClick()
        // Both halves are polled together, so a list that still shows the clip card, or has lost
        // the phone card, keeps the wait going.
        TestSignIn.waitFor(stepMs = 50) { "Clip standup" !in TestSignIn.shownTexts(results) && "Phone call" in TestSignIn.shownTexts(results) }
        // With a source applied the dot shows, the opposite of the unfiltered check above.
        assertTrue(search.findViewById<View>(R.id.searchFilterDot).isShown)
    }
}
