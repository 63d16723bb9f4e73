/*
 * Rebuilds the home card list off the main thread and applies it to the fragment's RecyclerView,
 * dropping the result if anything changed in the meantime. run optionally resolves card times on
 * IO, builds the new list and its diff on Default, then waits for layout and checks for staleness
 * before it touches the UI. It then replaces the fragment's messages, applies the snapshot to the
 * adapter, restores the scroll anchor and posts follow-up bar updates. It shares
 * listRenderGeneration, messages and pendingVisualRebind with HomeFragment.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.databinding.FragmentHomeBinding
import com.bravavio.aiows.android.home.adapter.HomeAdapter
import com.bravavio.aiows.android.home.adapter.HomeListSnapshot
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.HomeDateGrouping
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class RenderMessagesRoutine(
    private val homeFragment: HomeFragment,
    private val generation: Long,
    private val renderingAdapter: HomeAdapter,
    private val account: AccountEpochGate.Snapshot,
    private val accountGate: AccountEpochGate,
    private val binding: FragmentHomeBinding,
    private val owner: LifecycleOwner,
    private val query: CardFilterQuery,
    private val source: List<HomeCardTask>,
    private val previous: List<HomeCardTask>,
    private val replacedPhonePlaceholders: List<HomeCardTask.Card>,
    private val appContext: Context,
    private val counts: List<Int>,
    private val collapsed: Set<HomeDateGrouping.Bucket>,
    private val now: Instant,
    private val zone: ZoneId
) {
    suspend fun run() {
            // Only CREATED_AT sorting goes through timedSource, on the IO dispatcher; other sort
            // orders use source unchanged.
            val timed =
                if (query.sortBy == CardFilterQuery.SortBy.CREATED_AT) {
                    withContext(Dispatchers.IO) {
                        timedSource(appContext, source, account)
                    }
                } else {
                    source
                }
            // The new list and its diff against previous are computed together, so the diff always
            // matches the list it is applied with.
            val (freshList, result) = withContext(Dispatchers.Default) {
                buildDiffedList(timed, query, counts, collapsed, now, zone, previous)
            }
            // Wait for the RecyclerView to finish its layout pass before touching the adapter
            while (binding.homeRecyclerView.isComputingLayout) delay(16L)
            // If the generation, view, adapter, account snapshot or filter query differ, or the
            // owner is destroyed, this result is stale and is dropped without touching the UI.
            if (generation != homeFragment.listRenderGeneration ||
                homeFragment.view != binding.root ||
                homeFragment.adapter !== renderingAdapter ||
                account != accountGate.snapshot() ||
                query != (homeFragment.homeViewModel.filterState.value as HomeViewModel.FilterState).query ||
                owner.lifecycle.currentState == Lifecycle.State.DESTROYED
            ) return
            val rv = binding.homeRecyclerView
            val lm = rv.layoutManager as? LinearLayoutManager
            // NO_POSITION, which is -1, makes getOrNull return null, so no anchor is kept.
            val topPosition = lm?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
            val anchorKey = previous.getOrNull(topPosition)?.let {
                HomeListSnapshot.key(it, topPosition)
            }
            // Subtracting the top padding gives the offset in the form that
            // scrollToPositionWithOffset takes.
            val anchorTop = lm?.findViewByPosition(topPosition)?.let {
                lm.getDecoratedTop(it) - rv.paddingTop
            }
            // Scroll is only restored when idle, so an active drag or fling is not overridden.
            val scrollIdle = rv.scrollState == RecyclerView.SCROLL_STATE_IDLE
            homeFragment.messages.clear()
            homeFragment.messages.addAll(HomeListSnapshot.freeze(freshList))
            if (replacedPhonePlaceholders.isNotEmpty()) {
                // Placeholders go just before the last FooterNoMoreData; with 10 items and the
                // footer at index 9 they are inserted at 9, pushing the footer to the end.
                val footerIndex = homeFragment.messages
                    .indexOfLast { it == HomeCardTask.FooterNoMoreData }
                val insertAt =
                    if (footerIndex >= 0) footerIndex else homeFragment.messages.size
                homeFragment.messages.addAll(
                    insertAt,
                    HomeListSnapshot.freeze(replacedPhonePlaceholders)
                )
            }
            // The adapter receives freshList and its diff only, not the placeholders added to
            // messages.
            renderingAdapter.applySnapshot(freshList, result)
            if (renderingAdapter.selectionMode) {
                homeFragment.multiSelectController?.onSelectionChanged()
            }
            if (!homeFragment.mr20PreviewVisible) {
                homeFragment.updateRepresentedPhoneHolds()
            }
            if (homeFragment.pendingVisualRebind) {
                // The flag is cleared before the full-range rebind; an empty list skips the notify
                // call.
                homeFragment.pendingVisualRebind = false
                if (freshList.isNotEmpty()) {
                    renderingAdapter.notifyItemRangeChanged(0, freshList.size)
                }
            }
            // Keep the previously visible top item at the same on-screen offset
            if (scrollIdle && anchorKey != null && anchorTop != null) {
                // The anchor is matched by the same key function, with each item's new position.
                val restored = freshList.indices.firstOrNull { position ->
                    HomeListSnapshot.key(freshList[position], position) == anchorKey
                } ?: -1
                // A value of -1 means the anchor item is gone, and an unchanged position needs no
                // scroll.
                if (restored >= 0 && restored != topPosition) {
                    lm?.scrollToPositionWithOffset(restored, anchorTop)
                }
            }
            homeFragment.revealNewTopIfArmed(homeFragment.messages)
            homeFragment.updateFilterEntryVisibility()
            rv.post {
                // The posted block runs later, so the view and generation are checked again.
                if (homeFragment.view == binding.root && generation == homeFragment.listRenderGeneration) {
                    homeFragment.refreshStickyGroupBar()
                    homeFragment.recordActionsGuide?.evaluate()
                }
            }
    }
}
