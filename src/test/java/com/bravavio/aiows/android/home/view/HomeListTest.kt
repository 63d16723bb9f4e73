/*
 * Exercises the home tab's recordings list end to end. Each test onboards a fresh account, writes
 * cards to the server through ApiClient on the IO helper, opens HomeActivity and polls
 * fragment.messages until it reflects the server. fragment.messages is the list's row model of
 * date headers, cards, a pagination footer and empty states. From there the tests drive the filter
 * sheet, the long-press menu, multi-select, rename, transcription retry and recovery, the list's
 * poll, the record actions guide, header navigation, opening a card, and swipe-to-trash with
 * restore. Rows are reached in two ways: longPress and the poll test's local row bind a detached
 * view holder, while row lays the RecyclerView out and takes the holder it attached. Server
 * effects are checked by reading back the card, the trash or the card cache.
 */
package com.bravavio.aiows.android.home.view

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.TestSignIn
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.common.network.bean.InfoData
import com.bravavio.aiows.android.common.network.bean.Payload
import com.bravavio.aiows.android.common.network.bean.TempData
import com.bravavio.aiows.android.common.network.bean.TranscriptCardRequest
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.home.adapter.HomeAdapter
import com.bravavio.aiows.android.home.filter.HomeDateGrouping
import com.bravavio.aiows.android.home.guide.HomeRecordActionsGuideStore
import com.bravavio.aiows.android.home.search.GlobalSearchActivity
import com.bravavio.aiows.android.trans.TransFixture
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.bravavio.aiows.android.trash.view.TrashActivity
import kotlinx.coroutines.rx3.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The home tab's recordings list, from a signed-in start of HomeActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeListTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun backend() = TestSignIn.backend()
    }

    private fun homeFragment(): HomeFragment {
        // Builds HomeActivity from its own intent factory; the fragment may appear only after
        // setup, hence the poll below.
        val activity = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.newInstance(RuntimeEnvironment.getApplication())).setup().get()
        lateinit var fragment: HomeFragment
        // The lateinit is assigned inside the predicate before it returns true, so it is set when
        // the wait ends.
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
            // This card carries a digest and recording source 1; the second has no digest and
            // source 2.
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-weekly", "transcript", "Weekly sync",
                Payload(info = InfoData(title = "Weekly sync", digest = "Plans for Q3")), recordingSource = 1)).await()
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-interview", "transcript", "Interview",
                Payload(info = InfoData(title = "Interview")), recordingSource = 2)).await()
        }
        val fragment = homeFragment()
        // The size is waited on first, then the titles are compared as a set, so the order on
        // screen does not matter.
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 2 }
        assertEquals(setOf("Weekly sync", "Interview"), titles(fragment).toSet())
        // Both were made today: one date group, and the page is kept in the card cache.
        assertEquals(listOf(HomeDateGrouping.Bucket.TODAY), fragment.messages.filterIsInstance<HomeCardTask.GroupHeader>().map { it.bucket })
        // The adapter must show the same rows as messages, in the same order.
        assertEquals(fragment.messages, fragment.adapter.displayedRows())
        // The cache is read on the IO helper and must hold exactly the two card ids, no more.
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
        // single() fails unless the empty state is the only row, and its reason must be
        // NO_RECORDINGS.
        assertTrue(fragment.messages.single() == HomeCardTask.EmptyState(HomeCardTask.EmptyState.Reason.NO_RECORDINGS))
    }

    @Test
    fun showMoreBringsTheNextPageFromTheServer() {
        TestSignIn.onboarded("home-pages@example.com")
        TestSignIn.onIo(stepMs = 50) {
            (1..22).forEach { n ->
                ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-$n", "transcript", "Meeting $n",
                    Payload(info = InfoData(title = "Meeting $n")), recordingSource = 2)).await()
            }
        }
        val fragment = homeFragment()
        // The first page shows 20 card titles followed by a Pagination row; the other 2 cards are
        // on the next page.
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 20 && fragment.messages.last() is HomeCardTask.Pagination }
        // The list's footer offers more; tapping it reads the next page into the cache, which the list shows.
        val last = fragment.adapter.itemCount - 1
        val footer = fragment.adapter.createViewHolder(fragment.mBinding.homeRecyclerView, fragment.adapter.getItemViewType(last))
        fragment.adapter.bindViewHolder(footer, last)
        footer.itemView.performClick()
        // 20 from the first page plus 2 from the second gives 22.
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 22 }
        assertEquals((1..22).map { "Meeting $it" }.toSet(), titles(fragment).toSet())
        // After the last page no footer row is left.
        assertTrue(fragment.messages.none { it is HomeCardTask.Pagination })
        val cached = TestSignIn.onIo(stepMs = 50) { CardRepository.getInstance(RuntimeEnvironment.getApplication()).queryAllCards() }
        // Every one of the 22 cards is now in the local cache.
        assertEquals(22, cached.size)
    }

    /**
     * Searches the view tree depth first for the first TextView whose text matches exactly;
     * returns null when there is none.
     */
    private fun viewWithText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun filterSheetNarrowsTheListToTheServersMatchingCards() {
        TestSignIn.onboarded("home-filter@example.com")
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-desk", "transcript", "Desk recorder",
                Payload(info = InfoData(title = "Desk recorder")), recordingSource = 1)).await()
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-phone", "transcript", "Phone call",
                Payload(info = InfoData(title = "Phone call")), recordingSource = 2)).await()
        }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 2 }
        val app = RuntimeEnvironment.getApplication()
        fragment.mBinding.homeFilterEntry.performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // Picks the phone source, expected to keep only the card created with recordingSource 2.
        viewWithText(sheet, app.getString(R.string.filter_source_phone))!!.performClick()
        sheet.findViewById<View>(R.id.filter_apply).performClick()
        // Compared as an exact list, so the desk card must be gone and the phone card must be the
        // only title.
        TestSignIn.waitFor(stepMs = 50) { titles(fragment) == listOf("Phone call") }
        // The toolbar marks the applied filter and names its source.
        assertEquals(View.VISIBLE, fragment.mBinding.homeFilterDot.visibility)
        assertEquals(app.getString(R.string.filter_source_phone), fragment.mBinding.homeSourceFilterLabel.text.toString())
        assertEquals(View.VISIBLE, fragment.mBinding.homeSourceFilterLabel.visibility)
        // Nothing matches: the list says so (not "no recordings").
        fragment.mBinding.homeFilterEntry.performClick()
        val again = ShadowDialog.getLatestDialog().window!!.decorView
        // On the reopened sheet the unknown source is picked, and neither seeded card matches it.
        viewWithText(again, app.getString(R.string.filter_source_unknown))!!.performClick()
        again.findViewById<View>(R.id.filter_apply).performClick()
        // The reason must be NO_FILTER_RESULTS, which tells a filtered-out list apart from the
        // NO_RECORDINGS of an empty account.
        TestSignIn.waitFor(stepMs = 50) { fragment.messages.singleOrNull() == HomeCardTask.EmptyState(HomeCardTask.EmptyState.Reason.NO_FILTER_RESULTS) }
    }

    @Test
    fun longPressSelectsTheCardAndCancelLeavesSelection() {
        TestSignIn.onboarded("home-select@example.com")
        TestSignIn.onIo(stepMs = 50) {
            listOf("card-a" to "Standup", "card-b" to "Retro").forEach { (id, title) ->
                ApiClient.apiService.createTranscriptCard(TranscriptCardRequest(id, "transcript", title,
                    Payload(info = InfoData(title = title, subType = "transcript_box")), recordingSource = 2)).await()
            }
        }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 2 }
        // The long press opens the card's menu; its "select" enters multi-select with the card selected.
        longPress(fragment, "Retro")
        menuEntry(R.string.home_card_menu_select).performClick()

        assertEquals(View.VISIBLE, fragment.mBinding.homeMultiSelectBar.visibility)
        // The filter entry is hidden while multi-select is on.
        assertEquals(View.GONE, fragment.mBinding.homeFilterEntry.visibility)
        assertEquals(listOf("card-b"), fragment.adapter.selectedIds())
        // Cancel must leave multi-select and also clear the selection.
        fragment.mBinding.homeMultiCancel.performClick()
        assertEquals(View.GONE, fragment.mBinding.homeMultiSelectBar.visibility)
        assertTrue(fragment.adapter.selectedIds().isEmpty())
        // Leaving multi-select brings the toolbar's filter entry back.
        assertEquals(View.VISIBLE, fragment.mBinding.homeFilterEntry.visibility)
    }

    @Test
    fun selectAllTakesTheServersSelectionAndDeleteSendsItToTheTrash() {
        TestSignIn.onboarded("home-select-all@example.com")
        TestSignIn.onIo(stepMs = 50) {
            listOf("card-x" to "Kickoff", "card-y" to "Review", "card-z" to "Wrap-up").forEach { (id, title) ->
                ApiClient.apiService.createTranscriptCard(TranscriptCardRequest(id, "transcript", title,
                    Payload(info = InfoData(title = title, subType = "transcript_box")), recordingSource = 2)).await()
            }
        }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 3 }
        longPress(fragment, "Review")
        menuEntry(R.string.home_card_menu_select).performClick()

        // Select all asks the server for the whole selection and applies its snapshot.
        fragment.mBinding.homeMultiSelectAll.performClick()
        // cloudSnapshot is set once the server's answer is applied; the ids are checked only after
        // that.
        TestSignIn.waitFor(stepMs = 50) { fragment.adapter.selection.cloudSnapshot != null }
        // The selection includes card-x and card-z, which were never pressed, so it came from the
        // server.
        assertEquals(setOf("card-x", "card-y", "card-z"), fragment.adapter.selectedIds().toSet())

        // Delete, confirm on the sheet; when the undo offer runs out the deletion goes to the server.
        val activity = fragment.requireActivity() as HomeActivity
        // The delete button is found in the activity's layout, not in the fragment's binding.
        activity.findViewById<View>(R.id.multiSelectDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        // The list empties right away on confirm, before anything reaches the server.
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).isEmpty() }
        // 110 × 50 ms gives 5.5 s of main-looper time, running past the undo offer so the deletion
        // is sent.
        repeat(110) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        TestSignIn.waitFor(stepMs = 50) {
            // Polls the server's trash until it holds all 3 cards.
            TestSignIn.onIo { ApiClient.apiService.getTrashedCards().await() }.data.orEmpty().size == 3
        }
    }

    private fun longPress(fragment: HomeFragment, title: String) {
        // Position of the first card row with this title. A missing title gives -1, and the
        // binding below then fails.
        val position = fragment.messages.indexOfFirst { it is HomeCardTask.Card && it.title == title }
        // The holder is created and bound without being attached to the list; a long click on its
        // cardView is enough to open the menu.
        val holder = fragment.adapter.createViewHolder(fragment.mBinding.homeRecyclerView, fragment.adapter.getItemViewType(position))
        fragment.adapter.bindViewHolder(holder, position)
        (holder as com.bravavio.aiows.android.home.adapter.HomeAdapter.AudioCardViewHolder).cardView.performLongClick()
    }

    /** The row labelled [label] on the sheet shown last (the card's menu). */
    private fun menuEntry(label: Int): View =
        TransFixture.withText(TransFixture.dialog(), RuntimeEnvironment.getApplication().getString(label))!!

    @Test
    fun renameFromTheCardsMenuShowsOnTheCard() {
        TestSignIn.onboarded("home-menu@example.com")
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-plan", "transcript", "Planning",
                Payload(info = InfoData(title = "Planning", subType = "transcript_box")), recordingSource = 2)).await()
        }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 1 }
        longPress(fragment, "Planning")
        menuEntry(R.string.home_card_menu_rename).performClick()
        val sheet = TransFixture.dialog()
        // The rename sheet is the dialog shown last, opened by the menu's rename row.
        sheet.findViewById<TextView>(R.id.recordingRenameInput).text = "Quarterly planning"
        sheet.findViewById<View>(R.id.recordingRenameSave).performClick()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment) == listOf("Quarterly planning") }
        // A freshly laid-out row must show the new title.
        assertEquals("Quarterly planning", row(fragment, "card-plan").cardView.findViewById<TextView>(R.id.card_title).text.toString())
        // The server's own copy of the card must carry the new title too.
        assertEquals("Quarterly planning", TestSignIn.onIo(stepMs = 50) { ApiClient.apiService.getCard("card-plan").await() }.data.title)
    }

    @Test
    fun aFailedCardRetriesItsTranscriptionFromItsButton() {
        TestSignIn.onboarded("home-retry@example.com")
        TransFixture.consentToAi()
        // A recording whose audio is uploaded but whose transcription failed (task status 5).
        val audio = ByteArray(48_000) { (it % 251).toByte() }
        // The upload supplies both the card id and the object key that the card refers to.
        val upload = TransFixture.uploaded("budget-call.m4a", audio)
        TestSignIn.onIo(stepMs = 50) {
            // The card is created under the upload's card id, so the card and its uploaded audio
            // share one id.
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest(upload.card_id!!, "transcript", "Budget call",
                Payload(info = InfoData(title = "Budget call", audioRef = AudioRefData(size = audio.size.toLong(), objectKey = upload.object_key)), temp = TempData(meetingTaskStatus = 5)),
                recordingSource = 2)).await()
        }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 1 }
        // The reload button is read from the laid-out row of this card.
        val retry = row(fragment, upload.card_id!!).cardView.findViewById<View>(R.id.reloadBtn)
        assertEquals(View.VISIBLE, retry.visibility)
        retry.performClick()
        // The retry binds the uploaded audio again; the server transcribes it and the card shows it.
        TestSignIn.waitFor(stepMs = 50) {
            // single() requires exactly one card, whose status must change from the 5 it was
            // written with to 2.
            fragment.messages.filterIsInstance<HomeCardTask.Card>().single().cardVo?.payload?.temp?.meetingTaskStatus == 2
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.phone_ai_retry_success), ShadowToast.getTextOfLatestToast())
        // The row is laid out again, and the reload button must now be hidden.
        assertEquals(View.GONE, row(fragment, upload.card_id!!).cardView.findViewById<View>(R.id.reloadBtn).visibility)
    }

    @Test
    fun aCardThatFailedForQuotaIsRetriedFromTheMenusTranscriptionRecovery() {
        TestSignIn.onboarded("home-recovery@example.com")
        TransFixture.consentToAi()
        // A recording whose audio is uploaded but whose transcription the server refused for quota (task status 5).
        val audio = ByteArray(48_000) { (it % 251).toByte() }
        val upload = TransFixture.uploaded("quota-call.m4a", audio)
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest(upload.card_id!!, "transcript", "Quota call",
                Payload(info = InfoData(title = "Quota call", audioRef = AudioRefData(size = audio.size.toLong(), objectKey = upload.object_key)),
                    temp = TempData(meetingTaskStatus = 5, meetingTaskStatusText = "QUOTA_EXHAUSTED: daily transcription time used up")),
                recordingSource = 2)).await()
        }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 1 }
        longPress(fragment, "Quota call")
        // The recovery row is found in the card's long-press menu by its title string.
        menuEntry(R.string.transcription_recovery_title).performClick()
        // The recovery loads the account's failed cards and offers the one that failed for quota.
        lateinit var picker: AlertDialog
        // Polls until the latest dialog is an AlertDialog that is showing and has a list; picker
        // is assigned inside the predicate.
        TestSignIn.waitFor(stepMs = 50) {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null }?.also { picker = it } != null
        }
        // The picker offers exactly one entry, the card that failed for quota.
        assertEquals(1, picker.listView.adapter.count)
        picker.listView.performItemClick(null, 0, 0L)
        // The positive button of the picker is pressed, then the positive button of the dialog
        // shown after it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The chosen card is bound again: the server transcribes it, the list shows it, and the dialog counts one retried.
        val result = RuntimeEnvironment.getApplication().getString(R.string.transcription_recovery_result, 1)
        // The latest dialog must be showing and contain that exact text.
        TestSignIn.waitFor(stepMs = 50) { ShadowDialog.getLatestDialog().isShowing && TransFixture.withText(TransFixture.dialog(), result) != null }
        TestSignIn.waitFor(stepMs = 50) { fragment.messages.filterIsInstance<HomeCardTask.Card>().single().cardVo?.payload?.temp?.meetingTaskStatus == 2 }
    }

    @Test
    fun selectAllInAFilteredListTakesOnlyTheCardsTheFilterShows() {
        TestSignIn.onboarded("home-select-filtered@example.com")
        TestSignIn.onIo(stepMs = 50) {
            // Each triple gives an id, a title and a recording source: 1 for the desk card, 2 for
            // the phone card.
            listOf(Triple("card-desk", "Desk recorder", 1), Triple("card-phone", "Phone call", 2)).forEach { (id, title, source) ->
                ApiClient.apiService.createTranscriptCard(TranscriptCardRequest(id, "transcript", title,
                    Payload(info = InfoData(title = title, subType = "transcript_box")), recordingSource = source)).await()
            }
        }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 2 }
        fragment.mBinding.homeFilterEntry.performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        viewWithText(sheet, RuntimeEnvironment.getApplication().getString(R.string.filter_source_phone))!!.performClick()
        sheet.findViewById<View>(R.id.filter_apply).performClick()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment) == listOf("Phone call") }

        longPress(fragment, "Phone call")
        menuEntry(R.string.home_card_menu_select).performClick()
        fragment.mBinding.homeMultiSelectAll.performClick()
        TestSignIn.waitFor(stepMs = 50) { fragment.adapter.selection.cloudSnapshot != null }
        // Only card-phone is selected, although card-desk exists and would show without the
        // filter.
        assertEquals(listOf("card-phone"), fragment.adapter.selectedIds())
    }

    @Test
    fun aCardTheServerStillProcessesTurnsFinishedOnTheListsPoll() {
        TestSignIn.onboarded("home-poll@example.com")
        // Builds the same card id with a given status and digest, so both writes below describe
        // one card.
        fun card(status: Int, digest: String?) = TranscriptCardRequest("card-board", "transcript", "Board meeting",
            Payload(info = InfoData(title = "Board meeting", digest = digest, subType = "transcript_box"), temp = TempData(meetingTaskStatus = status)),
            recordingSource = 2)
        // Written first with status 3 and no digest.
        TestSignIn.onIo(stepMs = 50) { ApiClient.apiService.createTranscriptCard(card(3, null)).await() }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 1 }
        // Binds a detached holder for the only card row and returns its cardView.
        fun row(): View {
            val position = fragment.messages.indexOfFirst { it is HomeCardTask.Card }
            val holder = fragment.adapter.createViewHolder(fragment.mBinding.homeRecyclerView, fragment.adapter.getItemViewType(position))
            fragment.adapter.bindViewHolder(holder, position)
            return (holder as com.bravavio.aiows.android.home.adapter.HomeAdapter.AudioCardViewHolder).cardView
        }
        val app = RuntimeEnvironment.getApplication()
        // While the card has status 3, its title shows the audio_trans_title string, not "Board
        // meeting".
        assertEquals(app.getString(R.string.audio_trans_title), row().findViewById<TextView>(R.id.card_title).text.toString())
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.transStatusBtn).visibility)

        // The server finishes the recording; the list reads it again on its own within the first interval.
        TestSignIn.onIo(stepMs = 50) { ApiClient.apiService.createTranscriptCard(card(2, "Budget approved")).await() }
        // Only the list's own poll can bring the new status; single() also proves the card was not
        // duplicated.
        TestSignIn.waitFor("the poll to bring the finished card", stepMs = 50) {
            fragment.messages.filterIsInstance<HomeCardTask.Card>().single().cardVo?.payload?.temp?.meetingTaskStatus == 2
        }
        // The finished card hides its status button and shows its own title.
        assertEquals(View.GONE, row().findViewById<View>(R.id.transStatusBtn).visibility)
        assertEquals("Board meeting", row().findViewById<TextView>(R.id.card_title).text.toString())
    }

    @Test
    fun theRecordActionsGuideStaysAwayOnTheNextVisitOnceItsCardsMenuWasOpened() {
        // The account returned here is the key under which the guide's outcome is stored.
        val owner = TestSignIn.onboarded("home-guide@example.com")
        TestSignIn.onIo(stepMs = 50) {
            ApiClient.apiService.createTranscriptCard(TranscriptCardRequest("card-retro", "transcript", "Retro",
                Payload(info = InfoData(title = "Retro")), recordingSource = 2)).await()
        }
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 1 }
        // The guide points at the finished recording once the list stands still; opening its menu ends it for good.
        TestSignIn.waitFor("the guide", stepMs = 50) { row(fragment, "card-retro"); fragment.mBinding.homeRecordActionsGuide.visibility == View.VISIBLE }
        row(fragment, "card-retro").cardView.performLongClick()
        // After the long click, the store must hold an outcome for this owner.
        TestSignIn.waitFor("the guide's end to be kept", stepMs = 50) { HomeRecordActionsGuideStore.get().dispositionOf(owner) != null }
        // Dismisses the menu the long click opened.
        ShadowDialog.getLatestDialog().dismiss()

        // A new activity and fragment, under the same account and store.
        val next = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(next).size == 1 }
        // 40 rounds of 50 ms, about 2 s, with the list laid out each round, and the guide must
        // still be gone.
        repeat(40) { row(next, "card-retro"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertEquals(View.GONE, next.mBinding.homeRecordActionsGuide.visibility)
    }

    /** The row of the card [cardId] as the list lays it out (a row acts only while it is the list's). */
    private fun row(fragment: HomeFragment, cardId: String): HomeAdapter.AudioCardViewHolder {
        // Measures the list at exactly 1080 × 4000 and lays it out so the RecyclerView attaches
        // holders for the rows that fit.
        val list = fragment.mBinding.homeRecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val position = fragment.messages.indexOfFirst { it is HomeCardTask.Card && it.cardVo?.card_id == cardId }
        // findViewHolderForAdapterPosition returns holders only for laid-out positions, so the
        // card must be in messages and fit within 4000 px for the cast to succeed.
        return list.findViewHolderForAdapterPosition(position) as HomeAdapter.AudioCardViewHolder
    }

    @Test
    fun settingsAndSearchOpenFromHomesHeader() {
        TestSignIn.onboarded("home-header@example.com")
        val fragment = homeFragment()
        // The shadow hands out started activities in order, one for each nextStartedActivity call.
        val home = shadowOf(fragment.requireActivity())
        fragment.mBinding.settingbtn.performClick()
        // This call takes the settings start, so the next call below reads the search start.
        assertEquals(AppSettingsActivity::class.java.name, home.nextStartedActivity.component?.className)
        fragment.mBinding.btnSearch.performClick()
        assertEquals(GlobalSearchActivity::class.java.name, home.nextStartedActivity.component?.className)
    }

    @Test
    fun aTappedCardOpensItsDetailWithItsTranscript() {
        TestSignIn.onboarded("home-open@example.com")
        TransFixture.consentToAi()
        // Returns the id of a recording card prepared for this account.
        val cardId = TransFixture.recording("budget-review.m4a")
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 1 }
        row(fragment, cardId).cardView.performClick()
        val started = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(RecordingDetailV3Activity::class.java.name, started.component?.className)
        // The detail activity is built from the exact intent the tap started.
        val detail = Robolectric.buildActivity(RecordingDetailV3Activity::class.java, started).setup().get()
        detail.findViewById<View>(R.id.recordingTranscriptTab).performClick()
        val list = detail.findViewById<View>(R.id.recordingTranscriptSpeakerList)
        // Waits until some text in the speaker list contains the expected transcript phrase.
        TestSignIn.await("the transcript") { TransFixture.texts(list).takeIf { t -> t.any { it.contains("stand-in transcript") } } }
    }

    @Test
    fun aSwipeDeleteSendsTheCardToTheTrashAndItsRestoreBringsItBack() {
        TestSignIn.onboarded("home-swipe@example.com")
        TransFixture.consentToAi()
        val cardId = TransFixture.recording("hiring-sync.m4a")
        val fragment = homeFragment()
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).size == 1 }
        // The swiped row's trash action (also offered to accessibility services as "dismiss").
        assertTrue(row(fragment, cardId).cardView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_DISMISS, null))
        TestSignIn.waitFor(stepMs = 50) { titles(fragment).isEmpty() }
        // When the undo offer runs out the card goes to the server's trash.
        repeat(110) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        TestSignIn.waitFor(stepMs = 50) {
            // The server's trash must hold exactly this card and no other.
            TestSignIn.onIo { ApiClient.apiService.getTrashedCards().await() }.data.map { it.cardId } == listOf(cardId)
        }
        // Restored from the trash (settings, then trash), the card is on home's list again.
        fragment.mBinding.settingbtn.performClick()
        // Settings is built from the intent the settings button started.
        val settings = Robolectric.buildActivity(AppSettingsActivity::class.java, shadowOf(fragment.requireActivity()).nextStartedActivity).setup().get()
        settings.findViewById<View>(R.id.btn_trash).performClick()
        // The trash screen is built from the intent that settings' trash button started.
        val trash = Robolectric.buildActivity(TrashActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val trashed = trash.findViewById<RecyclerView>(R.id.trashList)
        // The trash list must lay out exactly one row, the swiped card.
        TestSignIn.waitFor(stepMs = 50) { trashed.childCount == 1 }
        trashed.getChildAt(0).findViewById<View>(R.id.trashItemRestore).performClick()
        // Polls until home's messages hold the restored card again.
        TestSignIn.waitFor(stepMs = 50) { fragment.messages.any { it is HomeCardTask.Card && it.cardVo?.card_id == cardId } }
    }
}
