/*
 * Implements a bottom-sheet search over contacts and facts. The sheet starts with lists passed to
 * seed(), and the first non-blank query calls loadRemaining(). That starts one paging chain per
 * kind through MemoryRepository; each page is merged into the local list by
 * MemoryPagingDedup.mergeSearchPage. When a kind reaches its last page, any item that no fetched
 * page confirmed is pruned. Each text change and each network result calls render(), which
 * rebuilds the result views and picks the status text from the shared done, loading and incomplete
 * flags.
 */
package com.bravavio.aiows.android.memory.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.SheetMemorySearchBinding
import com.bravavio.aiows.android.memory.network.MemoryPagingDedup
import com.bravavio.aiows.android.memory.network.MemoryRepository
import com.bravavio.aiows.android.memory.network.MemoryResult
import com.bravavio.aiows.android.memory.network.PagedData
import com.bravavio.aiows.android.memory.network.bean.ContactBean
import com.bravavio.aiows.android.memory.network.bean.FactBean
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * App 搜索只能使用已证实仍存在于服务端的数据。review 缓存只提供初始 UI
 * 预览，用户一旦搜索就启动认证读取。
 */
class MemorySearchSheet : BottomSheetDialogFragment() {

    /**
     * Null before onCreateView and after onDestroyView; the binding getter throws in those
     * periods, so render() and the network callbacks test _binding first.
     */
    private var _binding: SheetMemorySearchBinding? = null
    private val binding get() = checkNotNull(_binding)
    private val disposables = CompositeDisposable()

    // 离线搜索只能来自 review 使用的本地缓存；这两个列表不是权威 catalog。
    private val contacts = mutableListOf<ContactBean>()
    /**
     * Ids passed to contactWasRemoved(). They are filtered out of every later server page and
     * pruned at the end, even if the server still returns them.
     */
    private val recentlyRemovedIds = mutableSetOf<String>()
    /**
     * Collects every non-removed contact id seen in any page, across pages and retries; after the
     * last page, contacts outside this set are dropped.
     */
    private val verifiedContactIds = mutableSetOf<String>()
    private val verifiedFactIds = mutableSetOf<String?>()
    private val facts = mutableListOf<FactBean>()
    /**
     * Cursors already followed; a server that repeats a cursor stops the chain instead of looping.
     */
    private val seenContactCursors = mutableSetOf<String>()
    private val seenFactCursors = mutableSetOf<String>()

    /**
     * onPerson and onFact must both be set before the view is created, or onViewCreated dismisses
     * the sheet; onUnauthorized is optional.
     */
    var onPerson: ((ContactBean) -> Unit)? = null
    var onFact: ((FactBean) -> Unit)? = null
    var onUnauthorized: (() -> Unit)? = null

    /**
     * Null means both "first page" before loading and "no further page" once contactsDone is true.
     */
    private var contactCursor: String? = null
    private var factCursor: String? = null
    private var contactsDone = false
    private var factsDone = false
    private var contactsLoading = false
    private var factsLoading = false
    /**
     * Set when an attempt ends with pages still on the server, because of the page budget, a
     * failure or an unusable cursor. Cleared at the start of each loadRemaining(); it selects the
     * incomplete status.
     */
    private var contactIncomplete = false
    private var factIncomplete = false
    /**
     * Ensures typing starts fetching only once; later attempts come only from the retry button.
     */
    private var started = false

    /**
     * Appends as given, with no dedup here; these entries are shown until paging prunes the ones
     * the server does not confirm.
     */
    fun seed(people: List<ContactBean>, rememberedFacts: List<FactBean>) {
        contacts.addAll(people)
        facts.addAll(rememberedFacts)
    }

    /**
     * Takes effect at once in the list. render() returns early when there is no view, so this may
     * be called while the sheet is hidden.
     */
    fun contactWasRemoved(cardId: String) {
        recentlyRemovedIds += cardId
        contacts.removeAll { it.cardId == cardId }
        render()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = SheetMemorySearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without both result callbacks, the sheet dismisses at once and sets up nothing else.
        if (onPerson == null || onFact == null) {
            dismissAllowingStateLoss()
            return
        }
        // 搜索页始终直接完整展开，并跳过折叠状态。
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
        binding.searchScroll.layoutParams =
            binding.searchScroll.layoutParams.apply {
                // For example, a 2000 px tall screen gives a 960 px results area.
                height = (resources.displayMetrics.heightPixels * 0.48f).toInt()
            }
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (!started && !s.isNullOrBlank()) {
                    started = true
                    // Search operates exclusively on confirmed data. Render the
                    // review preview while fetching, then replace it with server truth.
                    loadRemaining()
                }
                render()
            }
        })
        binding.searchRetry.setOnClickListener { loadRemaining() }
        render()
        binding.searchInput.requestFocus()
    }

    /**
     * Clears the incomplete flags, then starts a chain only for a kind that is neither finished
     * nor already loading; a retry therefore resumes from the saved cursor.
     */
    private fun loadRemaining() {
        contactIncomplete = false
        factIncomplete = false
        if (!contactsDone && !contactsLoading) {
            loadContacts(MAX_PAGES_PER_ATTEMPT)
        }
        if (!factsDone && !factsLoading) {
            loadFacts(MAX_PAGES_PER_ATTEMPT)
        }
        render()
    }

    /**
     * remainingPages caps one attempt: 10 pages of 100 give at most 1000 contacts before the user
     * must retry.
     */
    private fun loadContacts(remainingPages: Int) {
        contactsLoading = true
        disposables.add(
            MemoryRepository.subscribeUi(
                MemoryRepository.getContacts(contactCursor, PAGE_SIZE),
            ) { result ->
                if (_binding == null) return@subscribeUi
                // Cleared before handling the result, so the recursive loadContacts below can set
                // it back to true for the next page.
                contactsLoading = false
                when (result) {
                    is MemoryResult.Success -> consumeContacts(result.data).also { more ->
                        render()
                        // consumeContacts has already stored the new cursor, so this request
                        // fetches the following page. return@also leaves only the lambda, and the
                        // render() after the when still runs.
                        if (more && remainingPages > 1) {
                            loadContacts(remainingPages - 1)
                            return@also
                        }
                        // Budget used up with pages left; the status shows incomplete and the
                        // retry button appears.
                        if (more) contactIncomplete = true
                    }
                    MemoryResult.Unauthorized -> {
                        // No incomplete flag is set, but the kind stays not done, so render()
                        // still offers retry.
                        onUnauthorized?.invoke()
                    }
                    is MemoryResult.Failure -> {
                        contactIncomplete = true
                    }
                }
                render()
            },
        )
    }

    /**
     * Returns true only when a new cursor was accepted and another page should be requested.
     */
    private fun consumeContacts(page: PagedData<ContactBean>): Boolean {
        val verifiedItems = page.items.filter {
            it.memoryRemoved != true && it.cardId !in recentlyRemovedIds
        }
        verifiedContactIds += verifiedItems.map { it.cardId }
        // Removed items are excluded from verifiedItems, so the merge cannot drop cached copies;
        // they are removed here instead.
        contacts.removeAll { contact ->
            page.items.any { it.memoryRemoved == true && it.cardId == contact.cardId }
        }
        val merged =
            MemoryPagingDedup.mergeSearchPage(
                cached = contacts,
                incoming = verifiedItems,
                key = { it.cardId },
                updatedAt = { it.updatedAt },
            )
        // contacts is a val, so the merged result replaces its contents in place.
        contacts.clear()
        contacts.addAll(merged)
        return nextPage(page.nextCursor, page.hasMore, contactCursor, seenContactCursors) {
            contactCursor = it
            contactsDone = it == null
            // Final prune. Example: seed has A and B, and the pages return only A, so B is dropped
            // here.
            if (contactsDone) {
                contacts.removeAll { contact ->
                    contact.cardId !in verifiedContactIds ||
                        contact.cardId in recentlyRemovedIds
                }
            }
        }.also { advanced ->
            if (!advanced && !contactsDone) contactIncomplete = true
        }
    }

    /**
     * Mirrors loadContacts with the fact cursor, flags and page budget.
     */
    private fun loadFacts(remainingPages: Int) {
        factsLoading = true
        disposables.add(
            MemoryRepository.subscribeUi(
                MemoryRepository.getFacts(factCursor, PAGE_SIZE),
            ) { result ->
                if (_binding == null) return@subscribeUi
                factsLoading = false
                when (result) {
                    is MemoryResult.Success -> consumeFacts(result.data).also { more ->
                        render()
                        if (more && remainingPages > 1) {
                            loadFacts(remainingPages - 1)
                            return@also
                        }
                        if (more) factIncomplete = true
                    }
                    MemoryResult.Unauthorized -> {
                        onUnauthorized?.invoke()
                    }
                    is MemoryResult.Failure -> {
                        factIncomplete = true
                    }
                }
                render()
            },
        )
    }

    private fun consumeFacts(page: PagedData<FactBean>): Boolean {
        // Facts have no removal filter; every fact in a fetched page counts as verified.
        verifiedFactIds += page.items.map { it.factId }
        val merged =
            MemoryPagingDedup.mergeSearchPage(
                cached = facts,
                incoming = page.items,
                key = { it.factId },
                updatedAt = { it.updatedAt },
            )
        facts.clear()
        facts.addAll(merged)
        return nextPage(page.nextCursor, page.hasMore, factCursor, seenFactCursors) {
            factCursor = it
            factsDone = it == null
            if (factsDone) {
                // Drops any cached fact that no fetched page returned.
                facts.removeAll { fact -> fact.factId !in verifiedFactIds }
            }
        }.also { advanced ->
            if (!advanced && !factsDone) factIncomplete = true
        }
    }

    // Accepts the next cursor only if it is new; a null cursor without more pages marks the end.
    private fun nextPage(
        nextCursor: String?,
        hasMore: Boolean,
        current: String?,
        seenCursors: MutableSet<String>,
        accept: (String?) -> Unit,
    ): Boolean {
        // A null cursor with hasMore true leaves the cursor unchanged and returns false, which the
        // caller treats as incomplete.
        if (nextCursor == null) {
            if (!hasMore) accept(null)
            return false
        }
        // add() returns false for a cursor already seen. Example: after "p2" is accepted, a later
        // page that returns "p2" again is rejected.
        if (nextCursor == current || !seenCursors.add(nextCursor)) return false
        accept(nextCursor)
        return true
    }

    /**
     * Rebuilds every result view on each call. All matches are counted, but each group shows at
     * most 50.
     */
    private fun render() {
        if (_binding == null) return
        // The query is trimmed, so whitespace alone counts as blank and shows the prompt.
        val query = binding.searchInput.text?.toString()?.trim().orEmpty()
        binding.searchResults.removeAllViews()
        if (query.isBlank()) {
            binding.searchStatus.setText(R.string.memory_review_search_prompt)
            binding.searchRetry.visibility = View.GONE
            return
        }
        val contactResults = contacts.filter { it.matches(query) }
        val factResults = facts.filter { it.matches(query) }
        if (contactResults.isNotEmpty()) {
            addHeader(binding.searchResults, R.string.fig_memory_review_people_label)
            contactResults.take(MAX_VISIBLE_PER_GROUP).forEach { contact ->
                addResult(
                    binding.searchResults,
                    contact.displayName(),
                    contact.summaryOrEmpty(),
                ) { onPerson?.invoke(contact) }
            }
        }
        if (factResults.isNotEmpty()) {
            addHeader(binding.searchResults, R.string.fig_memory_tab_facts)
            factResults.take(MAX_VISIBLE_PER_GROUP).forEach { fact ->
                addResult(binding.searchResults, fact.fact.orEmpty(), fact.person.orEmpty()) {
                    onFact?.invoke(fact)
                }
            }
        }
        val allLoaded = contactsDone && factsDone
        val loading = contactsLoading || factsLoading
        val hasIncompleteCatalog = contactIncomplete || factIncomplete
        binding.searchStatus.setText(
            when {
                loading -> R.string.memory_review_search_loading
                allLoaded && !hasIncompleteCatalog &&
                    contactResults.isEmpty() && factResults.isEmpty() ->
                    R.string.memory_review_search_empty
                allLoaded && !hasIncompleteCatalog &&
                    (contactResults.size > MAX_VISIBLE_PER_GROUP ||
                        factResults.size > MAX_VISIBLE_PER_GROUP) ->
                    R.string.memory_review_search_limit
                !allLoaded || hasIncompleteCatalog ->
                    R.string.memory_review_search_incomplete
                else -> R.string.memory_review_search_complete
            },
        )
        // Retry is shown only when some kind is unfinished and nothing is in flight.
        binding.searchRetry.visibility = if (allLoaded || loading) View.GONE else View.VISIBLE
    }

    private fun addHeader(host: LinearLayout, textRes: Int) {
        host.addView(
            TextView(requireContext()).apply {
                setText(textRes)
                textSize = 16f
                setPadding(0, dp(16), 0, dp(8))
            },
        )
    }

    private fun addResult(
        host: LinearLayout,
        title: String,
        subtitle: String,
        action: () -> Unit,
    ) {
        host.addView(
            TextView(requireContext()).apply {
                // Blank parts are dropped, so an empty subtitle leaves only the title with no
                // trailing newline.
                text = listOf(title, subtitle).filter { it.isNotBlank() }.joinToString("\n")
                textSize = 15f
                maxLines = 4
                setPadding(dp(12), dp(12), dp(12), dp(12))
                setBackgroundResource(R.drawable.bg_fig_form_card)
                isClickable = true
                isFocusable = true
                setOnClickListener { action() }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(8) },
        )
    }

    /**
     * Case-insensitive substring match against the display name, the summary and every name in the
     * payload.
     */
    private fun ContactBean.matches(query: String): Boolean =
        buildList {
            add(displayName())
            add(summaryOrEmpty())
            payload?.info?.names?.let(::addAll)
        }.any { it.contains(query, ignoreCase = true) }

    /**
     * Matches the fact text, the person or the source meeting title, case-insensitively.
     */
    private fun FactBean.matches(query: String): Boolean =
        listOf(fact.orEmpty(), person.orEmpty(), sourceMeeting?.title.orEmpty())
            .any { it.contains(query, ignoreCase = true) }

    /**
     * Truncates, for example 16 dp at density 2.625 gives 42 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // Disposed requests never call back, so the loading flags are reset here; otherwise a
        // later loadRemaining() would skip those kinds.
        disposables.clear()
        contactsLoading = false
        factsLoading = false
        _binding = null
        super.onDestroyView()
    }

    companion object {
        private const val PAGE_SIZE = 100
        /**
         * Pages fetched per kind for one loadRemaining() call before the user must retry.
         */
        private const val MAX_PAGES_PER_ATTEMPT = 10
        /**
         * Results shown per group; a larger match count selects the limit status once everything
         * is loaded.
         */
        private const val MAX_VISIBLE_PER_GROUP = 50
    }
}
