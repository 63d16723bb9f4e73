package com.bravavio.aiows.android.home.aichat

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.utils.TextFindHit
import com.bravavio.aiows.android.common.utils.TextFindIndex
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.databinding.FragmentChatBinding
import com.bravavio.aiows.android.databinding.ViewFigTranscriptSearchBarBinding
import com.bravavio.aiows.android.home.adapter.ConversationAdapter
import java.util.IdentityHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns one chat search session: query debounce, matching, highlights,
 * prev/next navigation, and the search bar lifecycle (open/close/back).
 *
 * Match positions are found against the text each bubble shows:
 * - user text: the raw text ("" for regenerated questions),
 * - AI streaming: adapter.streamingMarkwon.toMarkdown,
 * - other AI: AiReplyRenderer.renderPlainText with adapter.markwon.
 * Search, highlight and navigation run only once the index is ready.
 */
class ChatSearchController(
    private val fragment: Fragment,
    private val binding: FragmentChatBinding,
    private val adapter: ConversationAdapter,
    /** The adapter's own list; anchors compare message identity. */
    private val messages: List<Message>,
    /** True when search must be unavailable; an active search then closes. */
    private val searchBlocked: () -> Boolean,
    /** Whether older history is not loaded yet. */
    private val hasMoreHistory: () -> Boolean,
    /**
     * Loads the full history. Resolves true once everything is loaded;
     * on false, search stays on what is loaded and shows a scope hint.
     */
    private val loadAllHistory: suspend () -> Boolean
) {

    companion object {
        /** Query debounce. */
        private const val DEBOUNCE_MS = 200L

        /** Coalesces re-indexing after list changes. */
        private const val REINDEX_DEBOUNCE_MS = 300L

        /** A reveal keeps the line this fraction of the list height from the edge. */
        private const val EDGE_MARGIN_RATIO = 0.12f

        /** Alpha of disabled prev/next buttons. */
        private const val DISABLED_ALPHA = 0.4f
    }

    /** Rendered body cached per message; reused only while the source
     * text and the streaming flag are unchanged. */
    private class CachedBody(
        val source: String,
        val streaming: Boolean,
        val body: String
    )

    private val searchBinding: ViewFigTranscriptSearchBarBinding get() = binding.chatSearchBar

    var isActive = false
        private set
    /** Body text per message — non-text messages contribute "" so
     * positions line up with [messages]. */
    private var bodies: List<String> = emptyList()
    private var query = ""
    private var hits: List<TextFindHit> = emptyList()
    /** -1 == no results yet (count label shows 0/0). */
    private var currentIndex = -1

    /** True once [bodies] were built from the current message list;
     * search, highlight and navigation wait for it. */
    private var indexReady = false
    /** Current match identity: message instance plus start offset, so
     * the match survives re-indexing. */
    private var anchorMessage: Message? = null
    private var anchorStart = -1

    private var messagesVersion = 0
    private var isLoadingScope = false
    private var scopeJob: Job? = null
    private var indexJob: Job? = null
    private var quotaGuideWasVisible = false
    private val bodyCache = IdentityHashMap<Message, CachedBody>()
    private val handler = Handler(Looper.getMainLooper())
    private val debounced = Runnable { runSearch(scroll = true) }

    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = exit()
    }

    private val isBusy get() = isLoadingScope || !indexReady

    val isSearchAvailable: Boolean
        get() = !searchBlocked() && messages.any(::isSearchable)

    /** Auto-close when search turns unavailable — only once the view exists. */
    fun syncAffordance() {
        // Before the view exists there is no bar to close, so nothing happens.
        fragment.view ?: return
        if (!isSearchAvailable) exit()
    }

    fun setup() = with(searchBinding) {
        transcriptSearchClose.setOnClickListener { exit() }
        transcriptSearchClear.setOnClickListener { transcriptSearchInput.setText("") }
        transcriptSearchPrev.setOnClickListener { step(-1) }
        transcriptSearchNext.setOnClickListener { step(1) }
        transcriptSearchInput.setHint(R.string.chat_search_hint)
        transcriptSearchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input counts as empty and clears results at once without waiting
                // for the debounce.
                query = s?.toString()?.trim().orEmpty()
                handler.removeCallbacks(debounced)
                if (query.isEmpty()) {
                    applyResult(emptyList(), scroll = false, preserveCurrent = false)
                } else {
                    handler.postDelayed(debounced, DEBOUNCE_MS)
                }
                syncUi()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        transcriptSearchInput.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                // The search action skips the pending debounce and searches immediately.
                handler.removeCallbacks(debounced)
                runSearch(scroll = true)
                true
            } else false
        }
        syncAffordance()
    }

    /** Registers the back handler scoped to the view lifecycle. */
    fun attachBackHandler() {
        fragment.requireActivity().onBackPressedDispatcher.addCallback(
            fragment.viewLifecycleOwner, backCallback
        )
    }

    /** Adapter items changed — keep the affordance in sync and, while
     * active, re-index preserving the anchored match. */
    fun onMessagesChanged() {
        // The version counts every change, even while inactive, so an index pass can detect edits
        // made while it ran.
        messagesVersion++
        syncAffordance()
        if (!isActive) return
        // Rapid list changes collapse into a single re-index 300 ms after the last one.
        handler.removeCallbacks(reindexDebounced)
        handler.postDelayed(reindexDebounced, REINDEX_DEBOUNCE_MS)
    }

    /**
     * The previous index pass is cancelled so only the newest list is published.
     */
    private val reindexDebounced = Runnable {
        // A running scope pass rechecks the version when it finishes and posts again itself.
        if (scopeJob?.isActive == true) return@Runnable
        indexJob?.cancel()
        indexJob = scope().launch { reindex(rerun = true) }
    }

    fun enter(initialQuery: String? = null) {
        if (isActive || fragment.view == null) return
        isActive = true
        // Until the first index pass finishes, search and navigation stay disabled and the spinner
        // shows.
        indexReady = false
        backCallback.isEnabled = true
        // Composer and quota guide hide while the bar shows.
        binding.inputLayout.isGone = true
        // The guide's visibility is remembered here so exit restores it instead of forcing it
        // visible.
        quotaGuideWasVisible = binding.chatQuotaGuide.isVisible
        binding.chatQuotaGuide.isGone = true
        searchBinding.root.isVisible = true
        searchBinding.transcriptSearchInput.setText(initialQuery.orEmpty())
        searchBinding.transcriptSearchInput.setSelection(initialQuery?.length ?: 0)
        searchBinding.transcriptSearchInput.requestFocus()
        // Keyboard comes up only when there is no initial query.
        if (initialQuery.isNullOrEmpty()) {
            imm()?.showSoftInput(
                searchBinding.transcriptSearchInput,
                InputMethodManager.SHOW_IMPLICIT
            )
        }
        syncUi()
        prepareScope()
    }

    fun exit() {
        if (!isActive) return
        isActive = false
        backCallback.isEnabled = false
        handler.removeCallbacks(debounced)
        handler.removeCallbacks(reindexDebounced)
        scopeJob?.cancel()
        indexJob?.cancel()
        isLoadingScope = false
        indexReady = false
        // Clearing query before setText means the watcher sees an empty query and clears results
        // without posting a search.
        query = ""
        bodies = emptyList()
        hits = emptyList()
        currentIndex = -1
        anchorMessage = null
        anchorStart = -1
        bodyCache.clear()
        searchBinding.transcriptSearchInput.setText("")
        searchBinding.transcriptSearchInput.clearFocus()
        imm()?.hideSoftInputFromWindow(searchBinding.transcriptSearchInput.windowToken, 0)
        searchBinding.root.isGone = true
        binding.inputLayout.isVisible = true
        // Restore the quota guide to its visibility before the session.
        binding.chatQuotaGuide.isVisible = quotaGuideWasVisible
        // An empty map and -1 remove every highlight from the adapter.
        adapter.setSearchState(emptyMap(), -1, null)
    }

    fun onDestroyView() {
        handler.removeCallbacks(debounced)
        handler.removeCallbacks(reindexDebounced)
        scopeJob?.cancel()
        // Jobs also die with the view lifecycle scope; cancelling here keeps handler posts from
        // touching a destroyed view.
        indexJob?.cancel()
        bodyCache.clear()
    }

    /** Full-scope load: while loading the whole transcript, search is
     * disabled (not silently incomplete); a failed or truncated full
     * load surfaces a hint while keeping what loaded searchable. */
    private fun prepareScope() {
        scopeJob?.cancel()
        scopeJob = scope().launch {
            if (hasMoreHistory()) {
                isLoadingScope = true
                syncUi()
                // A thrown load counts as not fully loaded, so search still runs on what is loaded
                // and the hint shows.
                val fullyLoaded = runCatching { loadAllHistory() }.getOrDefault(false)
                isLoadingScope = false
                // The session may have closed during the load; then no hint and no index pass.
                if (!isActive) return@launch
                if (!fullyLoaded) {
                    fragment.context?.let {
                        ToastHelper.showMessage(it, R.string.chat_search_partial_scope)
                    }
                }
            }
            // Pending debounced re-indexes fold into this one pass.
            handler.removeCallbacks(reindexDebounced)
            reindex(rerun = true)
        }
    }

    /** Renders + indexes the current list off the main thread and, after
     * the main-thread mutation guard, rebinds the anchored match. */
    private suspend fun reindex(rerun: Boolean) {
        val mutationSnapshot = messagesVersion
        // Copy the list on the main thread before rendering off it.
        val snapshot = messages.toList()
        val rendered = withContext(Dispatchers.Default) {
            snapshot.map { renderBody(it) }
        }
        if (!isActive) return
        // A version bump since the pass began means the rendered bodies may no longer line up with
        // messages; they are dropped rather than published.
        if (mutationSnapshot != messagesVersion) {
            // The list changed while this pass ran on another thread;
            // restart through the same coalescing point.
            handler.removeCallbacks(reindexDebounced)
            handler.postDelayed(reindexDebounced, REINDEX_DEBOUNCE_MS)
            return
        }
        bodies = rendered
        val readyBefore = indexReady
        indexReady = true
        // The first ready pass scrolls to the first hit; later passes keep the anchored match
        // current and do not move the list.
        if (rerun) runSearch(scroll = !readyBefore, preserveCurrent = readyBefore)
        else syncUi()
    }

    private fun renderBody(message: Message): String = when (message) {
        is Message.SendTextMessage -> {
            val raw = message.text.orEmpty()
            // A question whose client id starts with "regen_" contributes "" so it never matches,
            // while keeping its slot so hit indices still line up with messages.
            val displayText = if (message.clientMessageId?.startsWith("regen_") == true) null else raw
            displayText.orEmpty()
        }
        is Message.TextMessage -> renderAiBody(message)
        else -> ""
    }

    private fun renderAiBody(message: Message.TextMessage): String {
        val context = fragment.requireContext()
        val source = message.localizedText(context)
        if (source.isEmpty()) return ""
        val streaming = message.isStreaming
        // The cache keys by instance; a cached body is reused only when both the source text and
        // the streaming flag match, because the two renderers give different text.
        bodyCache[message]?.let { cached ->
            if (cached.source == source && cached.streaming == streaming) return cached.body
        }
        val body = if (streaming) {
            // Same text the streaming renderer produces for the bubble.
            adapter.streamingMarkwon.toMarkdown(source).toString()
        } else {
            AiReplyRenderer.renderPlainText(source, adapter.markwon)
        }
        bodyCache[message] = CachedBody(source, streaming, body)
        return body
    }

    private fun isSearchable(message: Message): Boolean =
        message is Message.SendTextMessage || message is Message.TextMessage

    private fun runSearch(scroll: Boolean = true, preserveCurrent: Boolean = false) {
        if (query.isEmpty()) {
            applyResult(emptyList(), scroll = false, preserveCurrent = false)
            return
        }
        // While loading or indexing only the UI updates; the next reindex reruns this search.
        if (isBusy) {
            syncUi()
            return
        }
        applyResult(
            TextFindIndex.search(bodies, query).sortedByDescending { it.itemIndex },
            scroll, preserveCurrent
        )
    }

    private fun applyResult(result: List<TextFindHit>, scroll: Boolean, preserveCurrent: Boolean) {
        hits = result
        currentIndex = when {
            result.isEmpty() -> -1
            preserveCurrent ->
                result.indexOfFirst { it.isAnchor() }.takeIf { it >= 0 } ?: 0
            else -> 0
        }
        updateAnchor()
        applyHighlights()
        if (scroll && currentIndex >= 0) scrollToHit(hits[currentIndex])
        syncUi()
    }

    private fun step(delta: Int) {
        if (isBusy || hits.isEmpty()) return
        val next = currentIndex + delta
        // Navigation stops at both ends instead of wrapping; the buttons are disabled to match.
        if (next !in hits.indices) return
        currentIndex = next
        updateAnchor()
        applyHighlights()
        scrollToHit(hits[currentIndex])
        syncUi()
    }

    private fun TextFindHit.isAnchor(): Boolean {
        val anchor = anchorMessage ?: return false
        // Identity comparison, not equals, so two messages with the same content never swap
        // anchors.
        return start == anchorStart && messages.getOrNull(itemIndex) === anchor
    }

    private fun updateAnchor() {
        val hit = hits.getOrNull(currentIndex)
        anchorMessage = hit?.let { messages.getOrNull(it.itemIndex) }
        anchorStart = hit?.start ?: -1
    }

    private fun applyHighlights() {
        // A LinkedHashMap groups hits per message and keeps their first-seen order.
        val byItem = LinkedHashMap<Int, MutableList<TextFindHit>>()
        hits.forEach { byItem.getOrPut(it.itemIndex) { mutableListOf() } += it }
        adapter.setSearchState(
            byItem.mapValues { (_, itemHits) ->
                itemHits.map { it.start until it.end }
            },
            hits.getOrNull(currentIndex)?.itemIndex ?: -1,
            hits.getOrNull(currentIndex)?.let { it.start until it.end }
        )
    }

    /** Scrolls the current hit's MATCHED LINE (not the bubble) on screen
     * with a ~12% margin — an in-viewport line scrolls nothing.
     * Off-screen items are first scrolled into the list; the line is
     * revealed after the next layout. */
    private fun scrollToHit(hit: TextFindHit) {
        val chatList = binding.chatRecyclerView
        val lm = chatList.layoutManager as? LinearLayoutManager ?: return
        val target = lm.findViewByPosition(hit.itemIndex)
        if (target != null) {
            revealHitLine(chatList, target, hit)
            return
        }
        val viewport = chatList.height
        // An off-screen item is placed a third of the list height from the top, then the exact
        // line is revealed after layout.
        val centeringOffset = if (viewport > 0) viewport / 3 else 0
        lm.scrollToPositionWithOffset(hit.itemIndex, centeringOffset)
        chatList.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // The listener removes itself first, so it runs once even if the item is still not
                // bound.
                v.removeOnLayoutChangeListener(this)
                val bound = lm.findViewByPosition(hit.itemIndex) ?: return
                revealHitLine(chatList, bound, hit)
            }
        })
    }

    /** Requests just the line's rect (padded by the edge margin) so the
     * list moves the minimum needed to bring the line inside. */
    private fun revealHitLine(list: RecyclerView, item: View, hit: TextFindHit) {
        val textView = item.findViewById<TextView>(R.id.textview) ?: return
        val layout = textView.layout ?: return
        if (item !is ViewGroup) return
        // The offset is clamped because the hit was found in the rendered body, which may differ
        // in length from the bound text.
        val safeStart = hit.start.coerceIn(0, textView.text.length)
        val lineIndex = layout.getLineForOffset(safeStart)
        val lineRect = Rect(
            0,
            layout.getLineTop(lineIndex) + textView.totalPaddingTop,
            textView.width,
            layout.getLineBottom(lineIndex) + textView.totalPaddingTop
        )
        // Map the line rect from the TextView into the item's coordinates.
        item.offsetDescendantRectToMyCoords(textView, lineRect)
        // A negative inset grows the rect; with a 1000 px list, 120 px are added above and below
        // the line.
        lineRect.inset(0, -(list.height * EDGE_MARGIN_RATIO).toInt())
        list.requestChildRectangleOnScreen(item, lineRect, true)
    }

    private fun syncUi(): Unit = with(searchBinding) {
        if (!isActive || fragment.view == null) return
        val hasText = query.isNotEmpty()
        // Spinner replaces the count while busy.
        transcriptSearchCount.isGone = !hasText || isBusy
        if (hasText) {
            transcriptSearchCount.text = fragment.getString(
                R.string.transcript_search_count_fmt,
                (currentIndex + 1).takeIf { currentIndex >= 0 } ?: 0,
                hits.size
            )
        }
        transcriptSearchLoading.isVisible = isBusy
        transcriptSearchClear.isVisible = transcriptSearchInput.text.isNotEmpty() && !isBusy
        val enabled = !isBusy && hits.isNotEmpty()
        // Prev needs a hit before the current one, next one after it.
        setEnabled(transcriptSearchPrev, enabled && currentIndex > 0)
        setEnabled(transcriptSearchNext, enabled && currentIndex < hits.size - 1)
    }

    private fun setEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        // Disabled buttons are dimmed.
        view.alpha = if (enabled) 1f else DISABLED_ALPHA
    }

    /**
     * Coroutines are tied to the view lifecycle, so they stop when the view is destroyed.
     */
    private fun scope() =
        fragment.viewLifecycleOwner.lifecycleScope

    private fun imm(): InputMethodManager? =
        fragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
}
