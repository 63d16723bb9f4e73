/*
 * Runs a search from the input field through GlobalSearchRepository and shows its outcome in one
 * of four panels. Typing, applying a filter, retrying and the header actions all go through
 * search, which first cancels the previous job, so a stale request does not overwrite a newer one.
 * Each request reads two pieces of state: group, which picks the overview or a single group, and
 * filter, which the sheet replaces. On success, rows turns the outcome into header, item and error
 * rows for the adapter.
 */
package com.bravavio.aiows.android.home.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.RecordingHitBean
import com.bravavio.aiows.android.databinding.ActivityGlobalSearchBinding
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.CardFilterSheet
import com.bravavio.aiows.android.home.view.ChatHostActivity
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Global search over recordings and AI chats: the overview shows both groups, "view all" pages one
 * group, "show less" returns to the overview. A failed request shows the failed panel with retry.
 * The filter entry opens the filter sheet in its search form; the applied filter narrows the
 * recordings and its dot shows while it is active.
 */
class GlobalSearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGlobalSearchBinding
    private lateinit var adapter: GlobalSearchAdapter
    /**
     * The pending or running request. It is cancelled at the start of every search call.
     */
    private var searchJob: Job? = null
    /**
     * "all" asks for the overview; "recordings" or "ai_chats" asks for that group alone after view
     * all. Every edit of the text resets it to "all".
     */
    private var group: String = "all"
    /**
     * Starts at CardFilterQuery.DEFAULT, is replaced only by the sheet's applied query, and is
     * sent with every request.
     */
    private var filter: CardFilterQuery = CardFilterQuery.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGlobalSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // View all and a group's error retry both switch to the target group and search with no
        // delay; show less goes back to the overview.
        adapter = GlobalSearchAdapter(
            onViewAll = { target -> group = target; search(0) },
            onShowLess = { group = "all"; search(0) },
            onRecordingClick = { hit ->
                // The hit opens at its target: the note's matched text, or the transcript searched for the query.
                startActivity(RecordingDetailV3Activity.newInstance(this, HeraApp.getInstance().userId, null, hit.cardId, 1, "global_search")?.apply {
                    // NoteSearchTarget.from can return null, and then no note target extra is
                    // attached.
                    NoteSearchTarget.from(hit, query())?.let { putExtra(RecordingDetailV3Activity.EXTRA_NOTE_SEARCH_TARGET, it) }
                    // Only transcript matches get the trimmed query, for the detail page to search
                    // the transcript with.
                    if (hit.matchField == RecordingHitBean.MatchField.TRANSCRIPT) putExtra(RecordingDetailV3Activity.EXTRA_TRANSCRIPT_QUERY, query())
                })
            },
            onChatClick = { session -> ChatHostActivity.start(this, channelId = session.channelId) },
            onGroupErrorRetry = { target -> group = target; search(0) },
        )
        binding.searchResults.layoutManager = LinearLayoutManager(this)
        binding.searchResults.adapter = adapter
        binding.searchCancel.setOnClickListener { finish() }
        binding.searchClear.setOnClickListener { binding.searchInput.setText("") }
        // Retries with the current group and filter, with no debounce.
        binding.searchRetry.setOnClickListener { search(0) }
        binding.searchFilterEntry.setOnClickListener {
            // The sheet opens without its sort groups; each apply updates the dot and searches
            // again at once.
            CardFilterSheet.show(this, filter, showSortGroups = false) { applied ->
                filter = applied
                binding.searchFilterDot.visibility = if (applied.isActive()) View.VISIBLE else View.GONE
                search(0)
            }
        }
        binding.searchAskHera.setOnClickListener {
            ChatHostActivity.start(this, prefillText = query())
        }
        // Each edit waits DEBOUNCE_MS. An edit made within that time cancels the waiting job, so
        // "abc" typed quickly sends one request, for "abc".
        binding.searchInput.doAfterTextChanged {
            group = "all"
            search(DEBOUNCE_MS)
        }
        // Starts on the empty panel until text is entered.
        show(Panel.EMPTY)
    }

    /**
     * Trimmed, so input of only spaces counts as empty and sends no request.
     */
    private fun query(): String = binding.searchInput.text?.toString().orEmpty().trim()

    private fun search(delayMs: Long) {
        searchJob?.cancel()
        val query = query()
        binding.searchClear.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
        // An empty query clears the rows and shows the empty panel without a request; the older
        // job was already cancelled above.
        if (query.isEmpty()) {
            adapter.submit(emptyList(), "")
            show(Panel.EMPTY)
            return
        }
        searchJob = lifecycleScope.launch {
            // Buttons pass 0 and start at once; typing passes 300 ms.
            delay(delayMs)
            show(Panel.LOADING)
            // The query was read before the delay, so the request uses the text from when search
            // was called.
            when (val outcome = GlobalSearchRepository.search(query, group, filter = filter)) {
                is GlobalSearchRepository.Outcome.Success -> {
                    adapter.submit(rows(outcome), query)
                    show(Panel.RESULTS)
                }
                GlobalSearchRepository.Outcome.Empty -> {
                    adapter.submit(emptyList(), query)
                    show(Panel.EMPTY)
                }
                is GlobalSearchRepository.Outcome.Failed -> {
                    // The adapter keeps its earlier rows; they only sit hidden behind the failed
                    // panel.
                    binding.searchFailedText.setText(GlobalSearchErrorText.of(outcome))
                    show(Panel.FAILED)
                }
            }
        }
    }

    /** Header then items (or the group's error row) for each group that needs rendering. */
    private fun rows(outcome: GlobalSearchRepository.Outcome.Success): List<GlobalSearchRow> = buildList {
        fun <T> section(name: String, nameRes: Int, result: GlobalSearchRepository.Group<T>, row: (T) -> GlobalSearchRow) {
            // A group is skipped if its result is not to be rendered, or while a different group
            // is paged on its own.
            if (!result.isRendered() || (group != "all" && group != name)) return
            // Example: in the overview, recordings with total 12 and 3 items gets VIEW_ALL. With
            // total 3, 3 items and no hasMore it gets NONE. While recordings is paged alone it
            // gets SHOW_LESS.
            val action = when {
                group == name -> GlobalSearchRow.HeaderAction.SHOW_LESS
                result.hasMore || result.total > result.items.size -> GlobalSearchRow.HeaderAction.VIEW_ALL
                else -> GlobalSearchRow.HeaderAction.NONE
            }
            add(GlobalSearchRow.Header(name, nameRes, result.total, action))
            // A failed group shows one error row in place of its items; that row's retry reloads
            // only that group.
            if (result.failed) add(GlobalSearchRow.GroupError(name)) else result.items.forEach { add(row(it)) }
        }
        section("recordings", R.string.cloud_batch_recordings, outcome.recordings) { GlobalSearchRow.Recording(it) }
        section("ai_chats", R.string.cloud_batch_chats, outcome.aiChats) { GlobalSearchRow.Chat(it) }
    }

    private enum class Panel { EMPTY, LOADING, RESULTS, FAILED }

    /**
     * Exactly one of the four views is visible after each call.
     */
    private fun show(panel: Panel) {
        binding.searchEmptyPanel.visibility = if (panel == Panel.EMPTY) View.VISIBLE else View.GONE
        binding.searchLoadingPanel.visibility = if (panel == Panel.LOADING) View.VISIBLE else View.GONE
        binding.searchResults.visibility = if (panel == Panel.RESULTS) View.VISIBLE else View.GONE
        binding.searchFailedPanel.visibility = if (panel == Panel.FAILED) View.VISIBLE else View.GONE
    }

    companion object {
        private const val DEBOUNCE_MS = 300L

        fun intent(context: Context): Intent = Intent(context, GlobalSearchActivity::class.java)
    }
}
