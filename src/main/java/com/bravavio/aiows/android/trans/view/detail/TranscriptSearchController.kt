package com.bravavio.aiows.android.trans.view.detail

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.PopupMenu
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.trans.edit.TranscriptFindLayout
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

/**
 * The detail page's transcript find bar: matches the rendered segments through
 * [TranscriptSearchIndex], counts them, steps through them and scrolls to each. Replacing is done
 * in the editor, which opens on the current match.
 */
class TranscriptSearchController(
    private val activity: RecordingDetailV3Activity,
    private val binding: ActivityFigRecordingDetailBinding,
    private val transcript: TranscriptController,
) {

    private val bar get() = binding.transcriptSearchBar

    var isActive = false
        private set
    private var query = ""
    private var hits: List<TranscriptSearchHit> = emptyList()
    /** -1 while there is no match. */
    private var currentIndex = -1

    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = exit()
    }

    fun setup() = with(bar) {
        TranscriptFindLayout.configure(root)
        transcriptSearchClose.setOnClickListener { exit() }
        transcriptSearchClear.setOnClickListener { transcriptSearchInput.setText("") }
        transcriptSearchPrev.setOnClickListener { step(-1) }
        transcriptSearchNext.setOnClickListener { step(1) }
        transcriptSearchScope.setText(R.string.transcript_find_label)
        transcriptSearchMode.setOnClickListener { chip ->
            // Item 1 = find only, item 2 = find and replace, which goes on in the editor.
            val menu = PopupMenu(activity, chip)
            menu.menu.add(0, 1, 0, R.string.transcript_find_label)
            menu.menu.add(0, 2, 1, R.string.transcript_find_replace)
            menu.setOnMenuItemClickListener { item ->
                if (item.itemId == 2) openReplace()
                true
            }
            menu.show()
        }
        transcriptSearchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString()?.trim().orEmpty()
                runSearch(scroll = true)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
        // A new list drops the adapter's highlights; the search runs again on what is shown.
        transcript.onSegmentsRendered = { if (isActive) runSearch(scroll = false, preserveCurrent = true) }
        transcript.onLoadingChanged = { syncUi() }
    }

    /** Opens the find bar on the transcript. */
    fun enter() {
        if (activity.currentSubtab != binding.recordingTranscriptTab) {
            activity.selectSubtab(binding.recordingTranscriptTab, false)
        }
        if (isActive) return
        isActive = true
        backCallback.isEnabled = true
        bar.root.isVisible = true
        bar.transcriptSearchInput.requestFocus()
        imm()?.showSoftInput(bar.transcriptSearchInput, InputMethodManager.SHOW_IMPLICIT)
        syncUi()
    }

    /** Opens the find bar with [initialQuery] searched. */
    fun enterWithQuery(initialQuery: String) {
        enter()
        bar.transcriptSearchInput.setText(initialQuery)
        bar.transcriptSearchInput.setSelection(initialQuery.length)
    }

    fun exit() {
        if (!isActive) {
            bar.root.isGone = true
            return
        }
        isActive = false
        backCallback.isEnabled = false
        // Cleared before setText, so the watcher finds an empty query and drops the hits.
        query = ""
        bar.transcriptSearchInput.setText("")
        bar.transcriptSearchInput.clearFocus()
        imm()?.hideSoftInputFromWindow(bar.transcriptSearchInput.windowToken, 0)
        bar.root.isGone = true
        transcript.speakerAdapter.setSearchState(emptyMap(), -1, null)
    }

    private fun runSearch(scroll: Boolean, preserveCurrent: Boolean = false) {
        val current = hits.getOrNull(currentIndex)
        hits = if (query.isEmpty()) emptyList() else TranscriptSearchIndex.search(transcript.transcriptBodyTexts, query)
        currentIndex = when {
            hits.isEmpty() -> -1
            preserveCurrent -> hits.indexOf(current).coerceAtLeast(0)
            else -> 0
        }
        applyHighlights()
        if (scroll) scrollToCurrent()
        syncUi()
    }

    private fun step(delta: Int) {
        val next = currentIndex + delta
        // No wrap-around: a step past either end is ignored, and the buttons are disabled to match.
        if (next !in hits.indices) return
        currentIndex = next
        applyHighlights()
        scrollToCurrent()
        syncUi()
    }

    private fun applyHighlights() {
        val current = hits.getOrNull(currentIndex)
        transcript.speakerAdapter.setSearchState(
            hits.groupBy { it.segmentIndex }.mapValues { (_, segmentHits) -> segmentHits.map { it.start until it.end } },
            current?.segmentIndex ?: -1,
            current?.let { it.start until it.end },
        )
    }

    private fun scrollToCurrent() {
        val hit = hits.getOrNull(currentIndex) ?: return
        (binding.recordingTranscriptSpeakerList.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(hit.segmentIndex, 0)
    }

    /** Opens the editor in replace mode on the current match (or the query alone when there is none). */
    private fun openReplace() {
        val hit = hits.getOrNull(currentIndex)
        val segments = transcript.transcriptSegments
        val segment = hit?.let { segments.getOrNull(it.segmentIndex) }
        val startMs = segment?.let { it.beginTime ?: it.startMs ?: 0L } ?: -1L
        val segmentIndex = segment?.index ?: -1
        // The editor counts the matches in the segments with this start (and index) to find this one.
        val ordinal = hits.take(currentIndex.coerceAtLeast(0)).count { other ->
            val s = segments.getOrNull(other.segmentIndex)
            s != null && (s.beginTime ?: s.startMs ?: 0L) == startMs && (segmentIndex < 0 || s.index == segmentIndex)
        }
        activity.openEditor(query, startMs, ordinal, segmentIndex)
    }

    private fun syncUi(): Unit = with(bar) {
        if (!isActive) return
        val loading = transcript.isTranscriptLoading
        val hasText = query.isNotEmpty()
        transcriptSearchLoading.isVisible = loading
        transcriptSearchCount.isVisible = hasText && !loading
        transcriptSearchCount.text = if (hits.isEmpty()) {
            activity.getString(R.string.transcript_search_no_result)
        } else {
            activity.getString(R.string.transcript_search_count_fmt, currentIndex + 1, hits.size)
        }
        transcriptSearchClear.isVisible = hasText
        transcriptSearchPrev.isEnabled = currentIndex > 0
        transcriptSearchNext.isEnabled = currentIndex in 0 until hits.lastIndex
        transcriptSearchPrev.alpha = if (transcriptSearchPrev.isEnabled) 1f else DISABLED_ALPHA
        transcriptSearchNext.alpha = if (transcriptSearchNext.isEnabled) 1f else DISABLED_ALPHA
    }

    private fun imm(): InputMethodManager? =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    private companion object {
        const val DISABLED_ALPHA = 0.4f
    }
}
