/*
 * Loads one page of filtered home cards, either as a fresh list or appended to the current one,
 * and publishes it through the view model only while the request is still current. Local
 * recordings are read on the IO dispatcher and filtered to the snapshot's owner, then the first
 * remote page is fetched and passed with a follow-up fetcher to readForegroundCardWindow. A
 * currency check runs after each suspending step before any shared field or view model state is
 * written. The phase variable records how far the work got, so a thrown failure is reported
 * against fetch, assemble or render.
 */
package com.bravavio.aiows.android.home.view

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.network.VisibleReadSession
import com.bravavio.aiows.android.common.privacy.DisplayFailureEvidence
import com.bravavio.aiows.android.common.privacy.DisplayReadDiagnostics
import com.bravavio.aiows.android.home.data.CardWindowBoundary
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.data.readForegroundCardWindow
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads a filtered page and applies it **only** while [isCurrentRequest] (correctness: stale
 * responses must never touch state/UI).
 *
 * The refresh finally guards [isCurrentRequest]: if a newer load is in flight
 * the indicator stays on until that load's own finally runs. Clearing unconditionally here
 * would let this superseded coroutine turn the spinner off prematurely; the current request
 * always clears it when it completes.
 */
internal class HomeFragmentLoadFilteredPage(
        private val state: HomeViewModel.FilterState,
        private val homeFragment: HomeFragment,
        private val append: Boolean,
        private val displayDiagnostics: DisplayReadDiagnostics?,
        private val requestContext: Context?,
        private val requestEpoch: AccountEpochGate.Snapshot,
        private val ticket: VisibleReadSession.Ticket,
        private val requestGeneration: Long,
        private val accountGate: AccountEpochGate
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stays FETCH through every network and disk step and only advances inside the success
        // branch, so an exception from onFilteredPageLoaded is reported as ASSEMBLE and one from
        // renderFilteredMessages as RENDER.
        var phase = DisplayFailureEvidence.Phase.FETCH
        try {
            try {
                val zone = state.dateQueryContext.zone
                val referenceInstant = state.dateQueryContext.reference
                // Keeps only recordings whose ownerFingerprint equals the request snapshot's and
                // whose sessionId is null or blank; a recording from another owner is dropped even
                // if it loaded successfully.
                val localRecordings =
                        withContext(Dispatchers.IO) { homeFragment.loadLocalRecordings() }.filter {
                            it.ownerFingerprint == requestEpoch.ownerFingerprint &&
                                    it.sessionId.isNullOrBlank()
                        }
                if (!homeFragment.isCurrentRequest(
                                ticket,
                                requestGeneration,
                                requestEpoch,
                                accountGate
                        )
                )
                        return
                // This is assigned only after the currency check, so a superseded request never
                // replaces this field. The later assignment, made after the page load, is the one a
                // current request ends with.
                homeFragment.filteredLocalRecordings = localRecordings
                // Requests transcript cards 20 at a time; a fresh load sends a null cursor so it
                // starts from the first page, while an append continues from the cursor stored in
                // the filter state.
                val response =
                        homeFragment.cardRepository.fetchFilteredCardsRemote(
                                "transcript",
                                20,
                                if (append) state.cursor else null,
                                state.query.toHomeCardsParams(referenceInstant, zone),
                                CardFilterQuery.groupBoundsParam(referenceInstant, zone)
                        )
                if (!homeFragment.isCurrentRequest(
                                ticket,
                                requestGeneration,
                                requestEpoch,
                                accountGate
                        )
                )
                        return
                // The currency check goes in as a lambda, and the follow-up fetcher reuses the
                // same type, page size, query params and group bounds, changing only the cursor it
                // is handed.
                val win =
                        readForegroundCardWindow(
                                response,
                                if (append) 0 else state.cards.size,
                                {
                                    homeFragment.isCurrentRequest(
                                            ticket,
                                            requestGeneration,
                                            requestEpoch,
                                            accountGate
                                    )
                                },
                                if (!append) {
                                    state.cards
                                            .lastOrNull()
                                            ?.let {
                                                CardWindowBoundary.from(
                                                        it,
                                                        state.query,
                                                        referenceInstant.toEpochMilli(),
                                                        zone
                                                )
                                            }
                                } else {
                                    null
                                },
                                { cursor, _ ->
                                    homeFragment.cardRepository.fetchFilteredCardsRemote(
                                            "transcript",
                                            20,
                                            cursor,
                                            state.query.toHomeCardsParams(referenceInstant, zone),
                                            CardFilterQuery.groupBoundsParam(referenceInstant, zone)
                                    )
                                }
                        )
                // The local page is read again after the remote window, and this later result is
                // what the field holds once the request completes.
                val pageLocal =
                        withContext(Dispatchers.IO) { homeFragment.loadLocalPage() }
                if (!homeFragment.isCurrentRequest(
                                ticket,
                                requestGeneration,
                                requestEpoch,
                                accountGate
                        )
                )
                        return
                homeFragment.filteredLocalRecordings =
                        pageLocal.filter {
                            it.ownerFingerprint == requestEpoch.ownerFingerprint &&
                                    it.sessionId.isNullOrBlank()
                        }
                // A window that reports failure reaches the else branch without an exception, so
                // it is reported with no throwable and the phase stays FETCH.
                if (win.success) {
                    phase = DisplayFailureEvidence.Phase.ASSEMBLE
                    // Only the real cards from SampleCards.split are passed on; when groups is
                    // null both this call and setDateGroupCounts receive null rather than an empty
                    // list.
                    homeFragment.homeViewModel.onFilteredPageLoaded(
                            SampleCards.split(win.data).real,
                            win.next_cursor,
                            win.has_more,
                            win.total,
                            win.groups?.map { it.count },
                            append
                    )
                    homeFragment.homeViewModel.setDateGroupCounts(
                            win.groups?.map { it.count }
                    )
                    phase = DisplayFailureEvidence.Phase.RENDER
                    homeFragment.renderFilteredMessages()
                } else {
                    displayDiagnostics?.report(
                            DisplayFailureEvidence.Page.FILTERED_HOME,
                            DisplayFailureEvidence.Phase.FETCH
                    )
                    homeFragment.homeViewModel.setFilteredError()
                    homeFragment.renderFilteredMessages()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(
                        "HomeFragment",
                        "loadFilteredPage failed (append=${append})",
                        e
                )
                // The failure is still logged above, but a superseded request returns here and
                // leaves diagnostics and view model state to the newer load.
                if (!homeFragment.isCurrentRequest(
                                ticket,
                                requestGeneration,
                                requestEpoch,
                                accountGate
                        )
                )
                        return
                displayDiagnostics?.report(DisplayFailureEvidence.Page.FILTERED_HOME, phase, e)
                // Offline only when the network is down and the failure was an I/O error.
                if (!NetworkManager.isNetworkAvailable(requestContext!!) &&
                                e is IOException
                ) {
                    homeFragment.homeViewModel.setFilteredOffline()
                } else {
                    homeFragment.homeViewModel.setFilteredError()
                }
                // Rendering runs after either state change, so the screen shows the offline or
                // error message the view model now holds.
                homeFragment.renderFilteredMessages()
            }
        } finally {
            // Clear the spinner only for the still-current request — never stop a newer in-flight
            // load's indicator early.
            if (homeFragment.isCurrentRequest(ticket, requestGeneration, requestEpoch, accountGate)) {
                // This line runs after the success path, the failure path and every early return,
                // so a current request always turns the indicator off.
                homeFragment.mBinding.refreshLayout.isRefreshing = false
            }
        }
    }
}
