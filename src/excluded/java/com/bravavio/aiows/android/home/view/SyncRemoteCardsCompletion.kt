/*
 * Settles the fragment after a remote card sync. It ignores tickets from another visit and starts
 * a new sync when the ticket is no longer accepted. Otherwise it records why the list may be empty
 * and resolves the pending explicit-refresh completion.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.common.network.VisibleReadSession
import com.bravavio.aiows.android.home.bean.HomeCardTask

import kotlin.jvm.internal.Ref

internal class SyncRemoteCardsCompletion(
    private val fragment: HomeFragment,
    private val ticket: VisibleReadSession.Ticket,
    private val explicit: Boolean,
    private val loadSucceeded: Ref.BooleanRef
) {
    operator fun invoke() {
        // Returns before isSyncingRemoteCards is cleared, so a ticket from another visit leaves
        // the flag alone.
        if (!fragment.displayReads.isSameVisit(ticket)) return
        fragment.isSyncingRemoteCards = false
        if (!fragment.displayReads.accepts(ticket)) {
            if (fragment.view != null && fragment.isAdded) {
                fragment.syncRemoteCardsToCache(
                    explicit = explicit ||
                        fragment.pendingExplicitRefreshCompletion?.ownerView === fragment.view
                )
            }
            return
        }

        fragment.homeEmptyReason = if (loadSucceeded.element) {
            HomeCardTask.EmptyState.Reason.NO_RECORDINGS
        } else {
            HomeCardTask.EmptyState.Reason.LOAD_FAILED
        }
        val completion = fragment.pendingExplicitRefreshCompletion
        // The completion is consumed before the view check, so it is dropped even if the view is
        // gone.
        fragment.pendingExplicitRefreshCompletion = null
        if (fragment.view == null || !fragment.isAdded) return
        val canCommitCurrent = completion?.ownerView === fragment.view
        // The completion belongs to this view but the sync was not explicit: rerun it explicitly
        // and let that sync call the completion when ready.
        if (canCommitCurrent && !explicit) {
            fragment.syncRemoteCardsToCache(
                explicit = true,
                onReady = completion?.complete
            )
            return
        }
        if (loadSucceeded.element) {
            val hasRealCards = fragment.messages.any {
                it !is HomeCardTask.EmptyState && it !is HomeCardTask.ShimmerPlaceholder
            }
            // A successful load that shows only empty-state or shimmer items and has no committed
            // completion schedules a reactive refresh.
            if (!canCommitCurrent && !hasRealCards) {
                fragment.scheduleReactiveRefresh()
            }
        } else {
            fragment.updateHomePlaceholder()
        }
        if (canCommitCurrent) completion?.complete?.invoke()
    }
}
