package com.bravavio.aiows.android.home.view

import android.content.Context
import android.util.Log

import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.network.VisibleReadSession
import com.bravavio.aiows.android.common.network.bean.CardsResponse
import com.bravavio.aiows.android.common.privacy.DisplayFailureEvidence
import com.bravavio.aiows.android.common.privacy.DisplayReadDiagnostics
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.trans.CardMapper
import com.bravavio.aiows.android.trans.sanitizeForEntity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

/**
 * Fetch the next 20 records from the server using [cursor] and persist real cards to Room.
 *
 * Server reads are display reads too, so they are tracked and re-checked after suspension points.
 */
internal suspend fun fetchNextServerPageIntoCache(
    ticket: VisibleReadSession.Ticket?,
    current: () -> Boolean,
    fragment: HomeFragment,
    appCtx: Context,
    cursor: String,
): CardsResponse? {
    // With no ticket or a stale session, nothing is fetched, tracked or reported.
    if (ticket == null || !current()) return null
    // Ties this coroutine's Job to the ticket; requireNotNull throws outside the try if the
    // context has no Job.
    fragment.displayReads.track(ticket, requireNotNull(currentCoroutineContext()[Job]))
    val privacy = ProxyAuthManager.getInstance(appCtx).currentUserId
    val diag: DisplayReadDiagnostics? = DisplayReadDiagnostics.capture(appCtx)
    // Advanced before each step so the catch reports where it failed: FETCH, ASSEMBLE or CACHE.
    var phase: DisplayFailureEvidence.Phase = DisplayFailureEvidence.Phase.FETCH
    val context = fragment.homeViewModel.defaultDateQueryContext
    try {
        val params = CardFilterQuery.DEFAULT.toCardsParams(context.reference, context.zone)
        val result =
            fragment.cardRepository.fetchCardsRemote(
                type = "transcript",
                limit = 20,
                cursor = cursor,
                sortParams = params,
            )
        // The network call suspended, so a result for a stale session is dropped unreported.
        if (!current()) return null

        if (!result.success) {
            // Hard failure: report without an exception and offer the load-more Retry.
            diag?.report(
                DisplayFailureEvidence.Page.NEXT_PAGE,
                DisplayFailureEvidence.Phase.FETCH,
            )
            if (current()) fragment.homeViewModel.setLoadMoreError()
            return null
        }
        phase = DisplayFailureEvidence.Phase.ASSEMBLE
        val split = SampleCards.split(result.data)
        // Samples reach the view model before real cards are cached, even if caching then fails.
        fragment.homeViewModel.onServerListPage(result.has_more, split.samples)
        phase = DisplayFailureEvidence.Phase.CACHE

        val entities =
            split.real.map { CardMapper.INSTANCE.toEntity(it.sanitizeForEntity(privacy)) }
        // Commit only while still current, then advance the cursor only after Room has the records.
        fragment.cardRepository.upsertCardsPreservingTranscript(entities, current)
        // A stale session returns before onServerPageLoaded, so the cursor is not advanced.
        if (!current()) return null
        fragment.homeViewModel.onServerPageLoaded(
            serverHasMore = result.has_more,
            serverNextCursor = result.next_cursor,
        )
        return result
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("HomeFragment", "fetchNextServerPageIntoCache failed", e)
        // Failures after the session went stale are only logged.
        if (current()) {
            // Any other failure: report it and offer the load-more Retry.
            diag?.report(DisplayFailureEvidence.Page.NEXT_PAGE, phase, e)
            fragment.homeViewModel.setLoadMoreError()
        }
        return null
    }
}
