package com.bravavio.aiows.android.home.search

import android.view.View
import android.widget.EditText
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-retro", "transcript", "Sprint retro",
                Payload(content = "We agreed to move the launch to May", info = InfoData(title = "Sprint retro")), recordingSource = 1)).await()
        }
        val search = Robolectric.buildActivity(GlobalSearchActivity::class.java, GlobalSearchActivity.intent(RuntimeEnvironment.getApplication())).setup().get()
        val results = search.findViewById<View>(R.id.searchResults)
        search.findViewById<EditText>(R.id.searchInput).setText("launch")
        TestSignIn.waitFor(stepMs = 50) { "Sprint retro" in TestSignIn.shownTexts(results) }

        // Nothing matches: the empty panel, not the results.
        search.findViewById<EditText>(R.id.searchInput).setText("zebra")
        TestSignIn.waitFor(stepMs = 50) { search.findViewById<View>(R.id.searchEmptyPanel).isShown }
        assertTrue(!results.isShown)
    }
}
