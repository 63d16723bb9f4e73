package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.home.filter.HomeDateGrouping
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The home tab's recordings list, from a signed-in start of HomeActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeListTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private fun homeFragment(): HomeFragment {
        val activity = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(RuntimeEnvironment.getApplication())).setup().get()
        lateinit var fragment: HomeFragment
        TestSignIn.waitFor(stepMs = 50) {
            (activity.supportFragmentManager.findFragmentByTag(HomeActivity.NAV_ID_HOME) as? HomeFragment)
                ?.also { fragment = it } != null
        }
        return fragment
    }

    private fun titles(fragment: HomeFragment) =
        fragment.messages.filterIsInstance<HomeCardTask.Card>().mapNotNull { it.title }

    @Test
    fun listFromStartShowsTheServersCards() {
        TestSignIn.onboarded("home-list@example.com")
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-weekly", "transcript", "Weekly sync",
                Payload(info = InfoData(title = "Weekly sync", digest = "Plans for Q3")), recordingSource = 1)).await()
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-interview", "transcript", "Interview",
                Payload(info = InfoData(title = "Interview")), recordingSource = 2)).await()
        }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 2 }
        assertEquals(setOf("Weekly sync", "Interview"), titles(fragment).toSet())
        // Both were made today: one date group, and the page is kept in the card cache.
        assertEquals(listOf(HomeDateGrouping.Bucket.TODAY), fragment.messages.filterIsInstance<HomeCardTask.GroupHeader>().map { it.bucket })
        assertEquals(fragment.messages, fragment.adapter.displayedRows())
        val cached = TestSignIn.onIo(stepMs = 50) { CardRepository.getInstance(RuntimeEnvironment.getApplication()).queryAllCards() }
        assertEquals(setOf("card-weekly", "card-interview"), cached.map { it.card_id }.toSet())
    }

    @Test
    fun accountWithoutRecordingsShowsTheEmptyState() {
        TestSignIn.onboarded("home-empty@example.com")
        val fragment = homeFragment()
        // The first page comes back empty from the server: the list stays on the empty state.
        val settled = System.currentTimeMillis() + 2_000
        TestSignIn.waitFor(stepMs = 50) { System.currentTimeMillis() > settled }
        assertTrue(fragment.messages.single() == HomeCardTask.EmptyState(HomeCardTask.EmptyState.Reason.NO_RECORDINGS))
    }
}
