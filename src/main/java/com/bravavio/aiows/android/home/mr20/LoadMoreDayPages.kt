/*
 * Fetches the next page of a day's recordings, either through Mr20DayRepository card pages when
 * stateCards is set or through the recording-day API, and merges it into the already loaded pages
 * via initial. The result is stored on the controller and in its cache, then applied. After each
 * suspension, controller.current is checked with the scope and generation, and the result is
 * dropped when that check fails. Errors are handled in three ways. A snapshot change clears the
 * cached day state and triggers a reload. A 403 clears all day and local state and marks the
 * refresh as failed. Any other error stores a failed copy of the pages. The finally block ends
 * loading and renders, and only after that does a reload run: immediately after a snapshot change,
 * or after 4 seconds when polling is needed.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.HttpErrors
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException

/** 读取当天接口追加页。 */
internal suspend fun loadMoreDayPages(
    controller: Mr20DayPreviewController,
    stateCards: Boolean,
    initial: Mr20DayPages,
    cursor: Mr20DayPages.Cursor,
    token: AccountEpochToken,
    generation: Int,
) {
    // These flags are set inside try but acted on only after finally has rendered, so any reload
    // starts after loading is cleared.
    var reloadAfterSnapshot = false
    var recoveryPolling = false
    try {
        val pages = if (stateCards) {
            val page = Mr20DayRepository.dayCardsPage(
                initial.scope.date,
                ZoneId.of(initial.scope.zone),
                cursor.next,
                token,
            )
            if (!controller.current(initial.scope, generation)) return
            initial.acceptCards(page, cursor.next)
        } else {
            val response = ApiClient.apiService.getRecordingDay(
                initial.scope.date.toString(),
                initial.scope.zone,
                initial.scope.language,
                initial.scope.source,
                initial.scope.limit,
                cursor.next,
                token,
            ).await()
            if (!controller.current(initial.scope, generation)) return
            check(response.success)
            initial.acceptDay(requireNotNull(response.data), cursor.next)
        }
        if (!controller.current(initial.scope, generation)) return
        controller.dayPages = pages
        controller.dayCache.put(pages)
        controller.applyDay(pages.merged)
        // recoveryPending suspends, so current is checked again before the polling decision uses
        // its result.
        val recoveryPending = controller.recoveryPending(pages.scope, generation)
        if (!controller.current(pages.scope, generation)) return
        recoveryPolling = pages.needsPolling(controller.localPending, recoveryPending)
    } catch (error: CancellationException) {
        // This is rethrown so that coroutine cancellation is not treated as a failed page.
        throw error
    } catch (error: Exception) {
        if (!controller.current(initial.scope, generation)) return
        val httpCode = (error as? HttpException)?.code()
        // A snapshot change is either the local exception type or an HTTP 409 whose business code
        // is events_snapshot_changed.
        if (
            error is Mr20DayPages.SnapshotChanged ||
            (httpCode == 409 && HttpErrors.peekBusinessCode(error) == "events_snapshot_changed")
        ) {
            controller.dayCache.clear()
            controller.dayPages = null
            controller.liveDay = null
            controller.receivedStatus = null
            controller.summaryKind = null
            controller.summaryIdentity = null
            reloadAfterSnapshot = true
        } else if (httpCode == 403) {
            controller.dayCache.clear()
            controller.dayPages = null
            controller.liveDay = null
            controller.liveRows = emptyList()
            controller.receivedStatus = null
            controller.localJob?.cancel()
            controller.localRecordings = Mr20LocalRecordings()
            controller.summaryKind = null
            controller.summaryIdentity = null
            controller.actionRows.clear()
            controller.refreshFailed = true
        } else {
            // Other failures keep the loaded pages, marked failed for the chosen source, and cache
            // them.
            controller.dayPages = initial.failed(stateCards)
            controller.dayCache.put(requireNotNull(controller.dayPages))
        }
    } finally {
        if (controller.current(initial.scope, generation)) {
            controller.loading = false
            controller.render(false)
        }
    }
    if (reloadAfterSnapshot && controller.current(initial.scope, generation)) {
        controller.reload(false)
        return
    }
    // Polling works by repeated reloads. The check after the wait skips the reload when the scope
    // or generation changed during the delay.
    if (recoveryPolling && controller.current(initial.scope, generation)) {
        delay(4_000)
        if (!controller.current(initial.scope, generation)) return
        controller.reload(false)
    }
}
