/*
 * Runs one reload of the day preview, in either all-records mode or single-day mode, and polls at
 * most 15 times, 4 seconds apart, while records are still processing or another refresh has been
 * requested. Each pass writes its results into controller fields such as liveRows, dayPages,
 * dayCache and localPending, then calls render. After every suspension it rechecks the generation
 * and the account snapshot, and it returns quietly once a newer reload or another account has
 * taken over. Errors set refreshFailed, and the finally block clears the spinner.
 */
package com.bravavio.aiows.android.home.mr20

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx3.await
import retrofit2.HttpException
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException

// 可取消的 filter/page 重新加载任务。
internal class Mr20DayPreviewControllerReload(
    private val requestedDate: LocalDate,
    private val zone: ZoneId,
    private val language: String,
    private val requestedQuery: CardFilterQuery,
    private val requestedAll: Boolean,
    private val resetStateCards: Boolean,
    private val pageScope: Mr20DayPages.Scope,
    private val token: AccountEpochToken?,
    private val generation: Int,
    private val owner: AccountEpochGate.Snapshot,
    private val controller: Mr20DayPreviewController,
) {
    /**
     * The task is current only while no newer reload has raised requestGeneration and the account
     * epoch snapshot captured at creation still matches the gate, so an account switch makes the
     * task stale.
     */
    private fun isCurrent() = generation == controller.requestGeneration && owner == AccountEpochGates.get(controller.context).snapshot()

    private fun finish() {
        // Only the latest generation clears the spinner, so a stale task that finishes late cannot
        // hide the indicator of a newer reload.
        if (generation == controller.requestGeneration) controller.binding.dayRefresh.isRefreshing = false
    }

    suspend fun run() {
        // This is a local copy because it is cleared after the first supported merge, so later
        // polls reuse card pages and a later failure does not reset card states again.
        var resetCards = resetStateCards
        // Records whether the current attempt got far enough to accept the day response, which
        // then decides how a failure marks the pages.
        var dayLoaded = false
        try {
            if (requestedAll) {
                // 最多请求 15 次；仍有处理中的记录时每 4 秒轮询一次。
                repeat(15) {
                    // The flag is cleared before fetching, so a refresh requested during the fetch
                    // keeps the loop going and skips the 4-second wait.
                    controller.pendingDataRefresh = false
                    val rows = Mr20DayRepository.all(requestedQuery, zone)
                    if (generation != controller.requestGeneration || !isCurrent()) return
                    controller.liveRows = rows
                    controller.loading = false
                    controller.binding.dayRefresh.isRefreshing = false
                    controller.render(false)
                    // For example, if one row is PROCESSING, the loop waits 4 s and fetches again;
                    // the last iteration (it = 14) skips the delay, and after 15 fetches the loop
                    // stops anyway.
                    val active = rows.any { it.status == Mr20RecordStatus.PROCESSING }
                    if (!active && !controller.pendingDataRefresh) return
                    if (it < 14 && !controller.pendingDataRefresh) delay(4000)
                }
                return
            }
            // Local pending recordings are read on the IO dispatcher before the network call.
            val pendingLocal = withContext(Dispatchers.IO) { controller.pendingBeforeRefresh(requestedDate, zone) }
            if (generation != controller.requestGeneration || !isCurrent()) return
            controller.localPending = pendingLocal
            // A cached day is shown immediately, so the screen has content while the network
            // request runs.
            controller.dayCache.get(requestedDate)?.let {
                controller.applyDay(it)
                controller.render(false)
            }
            // Day mode needs a token; a null token throws here, and the catch block turns that
            // into a failed refresh.
            val authToken = requireNotNull(token)
            repeat(15) { attempt ->
                controller.pendingDataRefresh = false
                dayLoaded = false
                val validated =
                    ApiClient.apiService.getRecordingDay(
                        date = requestedDate.toString(),
                        timeZone = zone.id,
                        language = language,
                        eventsLimit = 100,
                        accountEpoch = authToken,
                    ).await()
                if (!controller.current(pageScope, generation)) return
                val response = requireNotNull(validated.data)
                // A failed check throws IllegalStateException, which reaches the generic error
                // branch and sets refreshFailed.
                check(
                    validated.success &&
                        response.date == requestedDate.toString() &&
                        response.timeZone == zone.id,
                )
                val pages = controller.dayCache.pages(requestedDate)
                // Once paged state exists for this date, a response without eventsPage is treated
                // as an error instead of being silently downgraded.
                if (pages != null && response.eventsPage == null) throw Mr20DayPages.CapabilityMissing()
                dayLoaded = false
                // If the snapshot is unchanged, the new day is merged into the existing pages;
                // otherwise pages are rebuilt from this response. The value is null when nothing
                // was cached.
                var accepted =
                    if (pages == null) {
                        null
                    } else {
                        (
                            if (pages.snapshot == response.eventsPage?.snapshot) {
                                pages
                            } else {
                                Mr20DayPages(pageScope, response)
                            }
                        ).acceptDay(response)
                    }
                accepted?.let {
                    controller.dayPages = it
                    controller.dayCache.put(it)
                    controller.applyDay(it.merged)
                }
                // Card pages are reused only when cards are not being reset, the snapshot is
                // unchanged, and at least two card pages are loaded. For example, with three pages
                // on the same snapshot, no first-page refetch happens and the later pages stay.
                val reuseCards =
                    !resetCards &&
                        pages != null &&
                        pages.snapshot == response.eventsPage?.snapshot &&
                        pages.cardPages.size > 1
                // From here on, a failure counts as having loaded the day, which affects how the
                // catch block marks the pages.
                dayLoaded = true
                val cardsPage =
                    if (response.eventsPage != null && !reuseCards) {
                        Mr20DayRepository.dayCardsPage(requestedDate, zone, null, authToken)
                    } else {
                        null
                    }
                if (!controller.current(pageScope, generation)) return
                val pending = withContext(Dispatchers.IO) { controller.pendingBeforeRefresh(requestedDate, zone) }
                if (!controller.current(pageScope, generation)) return
                controller.localPending = pending
                // Paging is supported when cards are reused, when the fetched first card page
                // passes supports, or when the page is empty and paged state already existed.
                val supported =
                    reuseCards ||
                        (
                            cardsPage != null &&
                                (Mr20DayPages.supports(response, cardsPage) || (pages != null && cardsPage.cards.isEmpty()))
                        )
                // With earlier paged state, losing support is an error; without it, the code falls
                // back to the unpaged path below.
                if (pages != null && !supported) throw Mr20DayPages.CapabilityMissing()
                if (supported) {
                    // The existing pages are kept only if they share this scope and snapshot;
                    // otherwise merging starts from a fresh Mr20DayPages.
                    val reusable =
                        controller.dayPages?.takeIf {
                            it.scope == pageScope && it.snapshot == response.eventsPage?.snapshot
                        }
                    var merged = (reusable ?: Mr20DayPages(pageScope, response)).acceptDay(response)
                    // cardsPage is non-null here, because supported without reuseCards requires
                    // it.
                    if (!reuseCards) merged = merged.acceptCards(requireNotNull(cardsPage))
                    resetCards = false
                    controller.dayPages = merged
                    controller.dayCache.put(merged)
                    controller.applyDay(merged.merged)
                } else {
                    // Fallback path: the full card list is loaded, and a paged response is
                    // replaced by a second request without eventsLimit.
                    val cards = Mr20DayRepository.dayCards(requestedDate, zone)
                    if (!controller.current(pageScope, generation)) return
                    var dayToApply = response
                    if (response.eventsPage != null) {
                        val fullResponse =
                            ApiClient.apiService.getRecordingDay(
                                date = requestedDate.toString(),
                                timeZone = zone.id,
                                language = language,
                                accountEpoch = authToken,
                            ).await()
                        if (!controller.current(pageScope, generation)) return
                        check(fullResponse.success)
                        val fullDay = requireNotNull(fullResponse.data)
                        check(
                            fullDay.date == requestedDate.toString() &&
                                fullDay.timeZone == zone.id &&
                                fullDay.language == language,
                        )
                        // eventsPage is stripped so the stored day is treated as unpaged.
                        dayToApply = fullDay.copy(eventsPage = null)
                    }
                    // A null dayPages marks unpaged mode, which makes the polling decision below
                    // use the static needsPolling.
                    controller.dayPages = null
                    controller.dayCache.put(dayToApply, cards)
                    controller.applyDay(dayToApply)
                }
                controller.loading = false
                controller.refreshFailed = false
                controller.binding.dayRefresh.isRefreshing = false
                controller.render(false)
                // Recovery is only queried in paged mode.
                val recovery = if (controller.dayPages != null) controller.recoveryPending(pageScope, generation) else false
                if (!controller.current(pageScope, generation)) return
                // Paged mode asks the pages themselves; otherwise the cached or fetched day is
                // checked, along with any live record still PROCESSING.
                val needsPolling =
                    controller.dayPages?.needsPolling(pending, recovery)
                        ?: Mr20DayPages.needsPolling(
                            controller.dayCache.get(requestedDate) ?: response,
                            pending,
                            legacyProcessing = controller.liveDay?.records?.any { it.status == Mr20RecordStatus.PROCESSING } == true,
                        )
                if (!needsPolling && !controller.pendingDataRefresh) return
                if (attempt < 14 && !controller.pendingDataRefresh) delay(4000)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a superseded or cancelled job is not reported as a
            // failed refresh.
            throw error
        } catch (error: Exception) {
            // Only a task that is still current may change state after an error.
            if (generation == controller.requestGeneration && isCurrent()) {
                val code = (error as? HttpException)?.code()
                val businessCode = if (code == 409) HttpErrors.peekBusinessCode(error) else null
                // A 403, or a 409 whose business code is events_snapshot_changed, invalidates
                // everything: caches, live data, local recordings and summary state are dropped,
                // and the local job is cancelled.
                if (code == 403 || (code == 409 && businessCode == "events_snapshot_changed")) {
                    controller.dayCache.clear()
                    controller.dayPages = null
                    controller.liveDay = null
                    controller.liveRows = emptyList()
                    controller.localJob?.cancel()
                    controller.localRecordings = Mr20LocalRecordings()
                    controller.receivedStatus = null
                    controller.summaryKind = null
                    controller.summaryIdentity = null
                    controller.actionRows.clear()
                } else {
                    // Otherwise paged state is kept but marked. If the day loaded during a reset
                    // reload, card states are replaced with the literal values shown; if not,
                    // failed(dayLoaded) records the failure.
                    controller.dayPages =
                        controller.dayPages?.let {
                            if (dayLoaded && resetCards) {
                                it.copy(states = it.states.copy(null, false, true, emptySet()))
                            } else {
                                it.failed(dayLoaded)
                            }
                        }
                    controller.dayPages?.let { controller.dayCache.put(it) }
                    controller.dayPages?.let { controller.applyDay(it.merged) }
                }
                controller.loading = false
                controller.refreshFailed = true
                controller.render(false)
            }
        } finally {
            // This runs on every exit, including early returns and cancellation.
            finish()
        }
    }
}
