package com.bravavio.aiows.android.home.mr20

import android.app.Dialog
import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteLanguageRepository
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.filesync.Mr20SyncBatches
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.ViewMr20DayBinding
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.multiselect.HomeCardSelection
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class Mr20DayPreviewController(
    private val context: Context,
    private val binding: ViewMr20DayBinding,
    private val liveScope: CoroutineScope,
    private val sourceProvider: () -> CardFilterQuery.Source,
    private val live: Boolean,
) {

    private var query = CardFilterQuery()
    private var all = false
    private var dialog: Dialog? = null
    private var loadJob: Job? = null
    private var earliestJob: Job? = null
    private var requestGeneration = 0
    private var pendingDataRefresh = false
    private var metadataRecoveryPending = false
    private var homeActive = false
    private val earliestState = Mr20EarliestDate.State<Pair<AccountEpochGate.Snapshot, ZoneId>>()
    private var liveRows: List<Mr20RecordUi> = emptyList()
    private var dayPages: Mr20DayPages? = null
    private var liveDay: Mr20DayUi? = null
    private var loading = false
    private var refreshFailed = false
    private var summaryKind: String? = null
    private var receivedStatus: String? = null
    private var localRecordings: Mr20LocalRecordings? = null
    private var localPending = false
    private var lastDisplayScope: Mr20DayCache.Scope? = null
    private var lastDisplayDate: LocalDate? = null
    // Rows that card actions can target, keyed by id; cleared when the cache scope changes.
    private val actionRows = LinkedHashMap<String, Mr20RecordUi>()

    private val dayCache = Mr20DayCache(
        maxDates = MAX_DAYS,
        balance = BudgetBalance {
            // The budget balance counts the bytes of the local recording projection, or zero when
            // none is loaded.
            localRecordings?.projection()?.bytes ?: 0L
        },
        size = { _, data -> Mr20DayCache.estimateBytes(data) },
        evicted = { },
    )

    private val selection = HomeCardSelection.attach(binding.selectionBar.root) { context }

    private fun current(scope: Mr20DayPages.Scope, generation: Int): Boolean {
        // A request is current only if no newer request started, the view is not in all mode, and
        // the date, owner, endpoint, zone, language and AI policy all still match the scope it was
        // issued for.
        if (generation != requestGeneration || all || date != scope.date) return false
        val currentOwner = AccountEpochGates.get(context).snapshot()
        return scope.owner == currentOwner &&
                scope.target == ApiClient.BASE_URL &&
                scope.zone == ZoneId.systemDefault().id &&
                scope.language == ApiClient.currentLanguageTag() &&
                scope.aiPolicy == AiNoteLanguageRepository.scope(context)
    }

    private suspend fun recoveryPending(
        scope: Mr20DayPages.Scope,
        generation: Int,
    ): Boolean {
        if (!current(scope, generation)) return false
        val pending = try {
            withContext(Dispatchers.IO) {
                Mr20SyncBatches.needsRecovery(context, scope.date, ZoneId.of(scope.zone))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; only other failures are
            // turned into a pending result.
            throw e
        } catch (e: Exception) {
            // A failed probe counts as pending recovery.
            true
        }
        // The probe ran off the main thread, so the scope or generation may have moved on
        // meanwhile; a stale result is dropped without touching metadataRecoveryPending.
        if (!current(scope, generation)) return false
        metadataRecoveryPending = pending
        return pending
    }

    private fun loadMore(stateCards: Boolean) {
        val pages = dayPages ?: return
        if (all || selection.selectionMode || loading) return
        val cursor = if (stateCards) pages.states else pages.events
        // A cursor with an error is retried even when it reports no more pages.
        if (!cursor.hasMore && !cursor.error) return
        saveScrollPosition()
        loadJob?.cancel()
        // Bumping the generation makes any earlier in-flight request fail its current() check, so
        // its late results are ignored.
        val generation = requestGeneration + 1
        requestGeneration = generation
        val epochGate = AccountEpochGates.get(context)
        // Without an owner fingerprint, or if the gate refuses to capture it, no page is fetched.
        val owner = epochGate.capture(pages.scope.owner.ownerFingerprint ?: return) ?: return
        if (!current(pages.scope, generation)) return
        loading = true
        // This request supersedes any queued refresh; a change arriving from now on sets the flag
        // again and is replayed on completion.
        pendingDataRefresh = false
        render(restoreScroll = false)
        loadJob = liveScope.launch {
            loadMoreBody(stateCards, pages, cursor, owner, generation)
        }.also { launched ->
            launched.invokeOnCompletion {
                // Replay a data change that arrived while this request was running.
                if (generation == requestGeneration && pendingDataRefresh) {
                    onRecordingDataChanged()
                }
            }
        }
    }

    private fun refreshEarliestDate(force: Boolean = false) {
        if (!live) return
        // Outside the active home view, or in all mode, the earliest date is not tracked and its
        // state is dropped so the next load starts fresh.
        if (!homeActive || all) {
            earliestJob?.cancel()
            earliestState.invalidate()
            return
        }
        // A forced refresh reloads even when the earliest date is already loaded for this scope.
        if (!force && earliestState.isLoaded(earliestScope)) return
        earliestJob?.cancel()
        // The ticket ties the launched load to this begin call, so an older load cannot finish a
        // newer one.
        val ticket = earliestState.begin(earliestScope)
        // Keep the previous-day button usable while the earliest date reloads.
        binding.previous.isEnabled = true
        binding.previous.alpha = 1f
        (dialog as? Mr20CalendarDialog)?.refreshBoundary()
        val zone = ZoneId.systemDefault()
        earliestJob = liveScope.launch {
            refreshEarliestDateBody(zone, ticket)
        }
    }

    fun requestRefresh() {
        if (!live || selection.selectionMode) return
        saveScrollPosition()
        refreshEarliestDate(force = true)
        reload(resetStateCards = true)
    }

    private fun reload(restoreScroll: Boolean = true, resetStateCards: Boolean = false) {
        // The source is re-read on every reload, even when not live, so the query follows the
        // current source.
        query = query.copy(source = sourceProvider())
        if (!live) return
        refreshEarliestDate()
        val generation = requestGeneration + 1
        requestGeneration = generation
        loadJob?.cancel()
        pendingDataRefresh = false
        val epochGate = AccountEpochGates.get(context)
        val owner = epochGate.snapshot()
        val zone = ZoneId.systemDefault()
        val language = ApiClient.currentLanguageTag()
        val scope = Mr20DayCache.Scope(
            owner,
            zone.id,
            language,
            ApiClient.BASE_URL,
            aiPolicy = AiNoteLanguageRepository.scope(context),
        )
        // Keep the shown day only for the same date, owner, endpoint and zone; the
        // status fields are cleared below when the language or AI policy changed.
        val restoredDay = liveDay.takeIf {
            lastDisplayDate == date &&
                    lastDisplayScope?.owner == owner &&
                    lastDisplayScope?.target == ApiClient.BASE_URL &&
                    lastDisplayScope?.zone == zone.id
        }
        // A null lastDisplayScope differs from any scope, so the first reload always counts as a
        // filter change.
        val filterChanged = lastDisplayScope?.language != scope.language ||
                lastDisplayScope?.aiPolicy != scope.aiPolicy
        lastDisplayScope = scope
        lastDisplayDate = date
        // When the cache scope changes, drop the rows and the local projection together.
        val migrated = dayCache.useScope(
            Mr20DayCache.Scope(
                owner = owner,
                zone = zone.id,
                language = language,
                target = ApiClient.BASE_URL,
                aiPolicy = AiNoteLanguageRepository.scope(context),
            )
        )
        // On a scope change the old rows, pages and action targets belong to another owner or
        // endpoint, so they are all cleared and the local recordings are marked pending reload.
        if (migrated) {
            liveRows = emptyList()
            dayPages = null
            localRecordings = Mr20LocalRecordings()
            actionRows.clear()
            localPending = true
        }
        // Recovery state is recomputed for each reload rather than carried over from the previous
        // date.
        metadataRecoveryPending = false
        val pages = dayCache.pages(date)
        dayPages = pages
        val requestScope = Mr20DayPages.Scope(
            owner,
            ApiClient.BASE_URL,
            date,
            zone.id,
            language,
            aiPolicy = AiNoteLanguageRepository.scope(context),
        )
        // Null when the snapshot has no owner fingerprint; the load still runs and receives a null
        // gate.
        val ownerGate = owner.ownerFingerprint?.let { AccountEpochGates.get(context).capture(it) }
        // The mode and query are captured now so the body works on the values at launch even if
        // they change later.
        val requestAll = all
        val requestQuery = query
        loading = true
        // The failure flag survives only a refresh of the same day with unchanged filters, so a
        // prior error stays visible.
        if (requestAll || restoredDay == null || filterChanged) refreshFailed = false
        liveDay = restoredDay?.duringRefresh(filterChanged)
        if (restoredDay == null || filterChanged) {
            receivedStatus = null
            summaryKind = null
        }
        // A cached day is shown right away while the network load runs.
        dayCache.get(date)?.let { cached ->
            applyDay(cached)
            Log.d("Mr20Day", "显示日视图缓存 date=$date received=${cached.counts.received}")
        }
        render(restoreScroll)
        refreshLocalRecordings()
        loadJob = liveScope.launch {
            reloadBody(
                resetStateCards,
                requestAll,
                generation,
                owner,
                date,
                ownerGate,
                requestQuery,
                zone,
                language,
                requestScope,
            )
        }.also { launched ->
            launched.invokeOnCompletion {
                // Replay a data change that arrived while this request was running.
                if (generation == requestGeneration && pendingDataRefresh) {
                    onRecordingDataChanged()
                }
            }
        }
    }

    companion object {

        fun statusText(status: Mr20RecordStatus): Int = when (status) {
            Mr20RecordStatus.PROCESSING -> R.string.mr20_day_processing
            Mr20RecordStatus.FAILED -> R.string.mr20_day_failed
            Mr20RecordStatus.LOW_INFORMATION -> R.string.mr20_day_low_information
            Mr20RecordStatus.DONE -> R.string.mr20_day_record_ready
        }

        fun duration(context: Context, row: Mr20RecordUi): String {
            // A known zero duration shows as 00:00; anything else goes through the formatter.
            val base = if (row.durationMs == 0L) "00:00"
            else DurationFormatter.format(row.durationMs) ?: return ""
            // The segment count is added only for two or more segments, for example "01:30" with
            // three segments.
            return if (row.segments > 1) {
                context.getString(R.string.mr20_day_duration_segments, base, row.segments)
            } else base
        }
    }
}
