package com.bravavio.aiows.android.home.mr20

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.actions.LocalRecordingActions
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.LocalRecordingFilter
import com.bravavio.aiows.android.home.multiselect.HomeCardSelection
import com.bravavio.aiows.android.home.view.isPhoneHoldWithoutCloudAudio
import com.bravavio.aiows.android.home.view.isUnreadyPhonePlaceholder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// This file is one part of Mr20DayPreviewController, the controller behind the Mr20 day preview.
// This part covers applying action changes, selection mode, assembling the day's records with
// local phone holds, and the local recording refresh.
// Members used here but declared in other parts of the class:
//   fun onHomeReentered()
//   fun release()
//   fun currentFilterQuery(): CardFilterQuery
//   private fun renderFilterVisibility()
//   private fun render(restoreScroll: Boolean = false, preserveDayOffset: Boolean = false)
//   private fun updateSummaryDisclosure()
//   private fun saveScrollPosition()
//   fun applyDay(data: RecordingDay)
class Mr20DayPreviewController(
    private val binding: ViewMr20DayBinding,
    savedInstanceState: Bundle?,
    view: ImageView,
    private val live: Boolean = false,
    onRecordTap: (Mr20RecordUi) -> Unit = {},
    onRefresh: () -> Unit = {},
    onClosed: ((LocalDate) -> Unit)? = null,
    private val pendingDeleteIds: () -> Set<String> = { emptySet() },
    onSelectionChanged: () -> Unit = {},
    defaultSource: () -> CardFilterQuery.Source = { CardFilterQuery.Source.ALL },
    onFilterApplied: (CardFilterQuery) -> Unit = {},
    onSourceChanged: (CardFilterQuery.Source) -> Unit = {},
    onDateChanged: (LocalDate?) -> Unit = {},
    onFooterTap: ((Mr20RecordUi) -> Unit)? = null,
    onHeaderTap: ((Mr20RecordUi) -> Unit)? = null,
    private val localPhoneHolds: (
        representedCardIds: Set<String>,
        query: CardFilterQuery,
        selectedDay: LocalDate?,
    ) -> List<HomeCardTask.Card> = { _, _, _ -> emptyList() },
    onMenuTap: (Mr20RecordUi) -> Unit = {},
    onHoldTap: (Mr20RecordUi) -> Unit = {},
    canSelect: (Mr20RecordUi) -> Boolean = { false },
    onDetail: (CardVo) -> Unit = {},
    onActionResult: (HomeCardTask.Card, String?) -> Unit = { _, _ -> },
) {
    private val context = binding.root.context
    private var daySelection = Mr20DaySelection()
    private val today: LocalDate
        get() = daySelection.today
    private val date: LocalDate
        get() = daySelection.date
    private var scenario: Int = binding.root.getTag(R.id.tag_home_mr20_scenario) as? Int ?: 0
    private var expanded = false
    private var query = CardFilterQuery.DEFAULT
    private var liveDay: Mr20DayUi? = null
    private var liveRows: List<Mr20RecordUi> = emptyList()
    private var localRecordings = Mr20LocalRecordings()

    // Bound to the logged-in bucket only when localRecordings was actually loaded;
    // cached rows of a previous identity stay hidden until the new identity loads.
    private var localOwner: AccountEpochGate.Snapshot? = null

    private val dayCache = Mr20DayCache()
    private var dayPages: Mr20DayPages? = null
    private var homeActive = false
    private var loadJob: Job? = null
    private var localJob: Job? = null
    private var loading = false
    private var pendingDataRefresh = false
    private var requestGeneration = 0
    private var localPending = false
    private var metadataRecoveryPending = false
    private val earliestState = Mr20EarliestDate.state<
        Pair<AccountEpochGate.Snapshot, java.time.ZoneId>,
        >()

    /**
     * Earliest known day: the ledger's earliest date, or an older local phone hold.
     */
    private val earliestDate: LocalDate?
        get() {
            // With no ledger date this returns null, even when local phone holds exist.
            val ledgerEarliest = earliestState.value(earliestScope) ?: return null
            val zone = java.time.ZoneId.systemDefault()
            // An empty represented set, the DEFAULT query and no day make every local phone hold
            // count toward the earliest date.
            val holdEarliest = localPhoneHolds(emptySet(), CardFilterQuery.DEFAULT, null)
                .mapNotNull { card ->
                    card.localPhoneHold?.let {
                        java.time.Instant.ofEpochMilli(it.recordedAtMs).atZone(zone).toLocalDate()
                    }
                }
                .minOrNull()
            // For a ledger earliest of 2024-03-10 and a hold recorded on 2024-03-02, the result is
            // 2024-03-02.
            return if (holdEarliest == null) ledgerEarliest else minOf(ledgerEarliest, holdEarliest)
        }
    var representedLocalHolds: Map<String, String> = emptyMap()
        private set
    val actionCards: MutableList<HomeCardTask> = mutableListOf()
    private val actionRows: MutableMap<String, Mr20RecordUi> = mutableMapOf()
    private val localActions by lazy { LocalRecordingActions(context) }
    private val localDeleting: MutableSet<String> = mutableSetOf()
    private var all = false

    val selection = HomeCardSelection()

    private val recordingLayoutManager by lazy { LinearLayoutManager(context) }
    private val recordingAdapter by lazy {
        Mr20RecordingListAdapter(
            context = context,
            binding = binding,
            isSelected = selection::isSelected,
            onToggleSelect = { row ->
                if (!selection.isSelected(row.id)) recordImpression(Mr20Impression.SELECT, row)
                if (selection.onTap(row)) render()
            },
            onRecordTap = { row ->
                recordImpression(Mr20Impression.VIEW, row)
                onRecordTap(row)
            },
            onMenuTap = onMenuTap,
            onHoldTap = onHoldTap,
            canSelect = canSelect,
        )
    }

    private val liveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val earliestScope: Pair<AccountEpochGate.Snapshot, java.time.ZoneId>
        get() = AccountEpochGates.get(context).snapshot() to java.time.ZoneId.systemDefault()

    fun applyActionChanges() {
        val rows = Mr20CardActions.apply(actionRows, actionCards)
        val renamed = rows.any { row ->
            val previousTitle = actionRows[row.id]?.title
            previousTitle != null && previousTitle != row.title
        }
        // Reload after a rename only while the shown data is still loading or processing.
        val reloadAfterRename = renamed && (
            loading ||
                pendingDataRefresh ||
                dayPages?.needsPolling(localPending, metadataRecoveryPending) == true ||
                if (all) {
                    liveRows.any { it.status == Mr20RecordStatus.PROCESSING }
                } else {
                    liveDay?.status == Mr20DayStatus.PROCESSING
                }
            )
        // A rename makes in-flight day loads stale. Bumping requestGeneration makes their results
        // get dropped, so an older title can't overwrite the renamed one. reloadAfterRename is
        // computed above, before loading is cleared here, so it still sees whether a load was
        // running.
        if (live && renamed) {
            requestGeneration++
            pendingDataRefresh = false
            loadJob?.cancel()
            loading = false
            binding.dayRefresh.isRefreshing = false
        }
        if (all) {
            liveRows = rows
        } else {
            // Cards are keyed by card_id, and rows without a sourceCard are skipped. With
            // duplicate ids, toMap keeps the last row.
            dayCache.updateCards(rows.mapNotNull { row -> row.sourceCard?.let { it.card_id to it } }.toMap())
            dayPages = dayCache.pages(date)
            dayCache.get(date)?.let { applyDay(it) }
            // applyDay may leave nothing cached for this date. Then the renamed rows are patched
            // straight into liveDay so the rename still shows.
            if (dayCache.get(date) == null) {
                liveDay = liveDay?.copy(records = rows)
            }
        }
        render(false)
        // The follow-up reload is skipped while selection mode is on or home is inactive. The
        // renamed rows from the local apply stay shown until the next load.
        if (live && reloadAfterRename && homeActive && !selection.selectionMode) {
            // Generation and account snapshot are captured at launch. The result is applied only
            // if no newer request started and the same account is still current.
            val generation = requestGeneration
            val owner = AccountEpochGates.get(context).snapshot()
            val languageTag = ApiClient.currentLanguageTag()
            val zone = ZoneId.systemDefault()
            loadJob = liveScope.launch {
                val refreshed = ApiClient.recordingDay(date, languageTag, zone)
                if (generation == requestGeneration && AccountEpochGates.get(context).isCurrent(owner)) {
                    dayCache.put(date, refreshed)
                    applyDay(refreshed)
                    render(false)
                }
            }
        }
    }

    fun setSelectionMode(enabled: Boolean) {
        if (enabled) {
            // release() runs before the list is expanded for selection.
            release()
            expanded = true
            render(false)
        }
        binding.dayRefresh.isEnabled = !enabled
        binding.todayTab.parent.let { (it as View).visibility = if (enabled) View.GONE else View.VISIBLE }
        // The date row stays hidden in the all-records view, whether or not selection is on.
        binding.dateRow.visibility = if (all || enabled) View.GONE else View.VISIBLE
        renderFilterVisibility()
        binding.othersHeader.isEnabled = !enabled
        // Posted so the check runs after the mode switch settles. Selection mode is checked again
        // because it may have been turned back on before the post runs.
        if (!enabled) binding.root.post {
            if (binding.root.isShown && !selection.selectionMode) {
                saveScrollPosition()
                onHomeReentered()
            }
        }
    }

    private fun day(): Mr20DayUi = if (live) {
        val source = liveDay ?: Mr20DayUi(date, emptyList(), Mr20DayStatus.EMPTY, null, null)
        // Keep only records with a known time on the selected date.
        val mergedRecords = withLocalPhoneHolds(
            currentLocalRecordings().merge(source.records),
            date,
        ).filter { it.timeKnown && it.recordedAt.toLocalDate() == date }
        // Any cloud-backed record marks the day as processing; local-only records keep the day status.
        source.copy(
            records = mergedRecords,
            status = if (mergedRecords.any { it.sourceFile?.isLocalOnly == false }) {
                Mr20DayStatus.PROCESSING
            } else {
                source.status
            },
        )
    } else {
        Mr20PreviewData.day(date, today, scenario)
    }

    /** Bound to the logged-in bucket only when loaded; other identities get the empty default. */
    private fun currentLocalRecordings(): Mr20LocalRecordings =
        if (localOwner == AccountEpochGates.get(context).snapshot()) {
            localRecordings
        } else {
            Mr20LocalRecordings()
        }

    private fun allRows(): List<Mr20RecordUi> =
        withLocalPhoneHolds(currentLocalRecordings().merge(liveRows))
            .filter { it.id !in hiddenIds() }
            // Local files must also match the active filter.
            .filter { row -> row.sourceFile == null || LocalRecordingFilter.matches(row.sourceFile, query, Instant.now(), java.time.ZoneId.systemDefault()) }

    fun refreshLocalPhoneHolds() {
        // The second argument keeps the current day offset while holds are re-rendered.
        if (live) render(false, true)
    }

    private fun withLocalPhoneHolds(
        rows: List<Mr20RecordUi>,
        selectedDay: LocalDate? = null,
    ): List<Mr20RecordUi> {
        // Phone-hold cards without cloud audio are dropped here. The matching local hold row below
        // represents them instead.
        val visibleRows = rows.filterNot { row -> row.sourceCard?.isPhoneHoldWithoutCloudAudio() == true }
        // Cloud cards already shown; unready placeholders don't count.
        val representedCards = visibleRows.mapNotNullTo(HashSet()) { row ->
            row.sourceCard
                ?.takeUnless { it.isUnreadyPhonePlaceholder() }
                ?.card_id
        }
        val zone = java.time.ZoneId.systemDefault()
        // Local phone holds not yet represented by a shown cloud card.
        val holds = localPhoneHolds(representedCards, currentFilterQuery(), selectedDay)
            .mapNotNull { card ->
                val hold = card.localPhoneHold ?: return@mapNotNull null
                Mr20RecordUi(
                    id = "local-phone:${hold.sessionId}",
                    recordedAt = java.time.Instant.ofEpochMilli(hold.recordedAtMs)
                        .atZone(zone)
                        .toLocalDateTime(),
                    cloudRecordedAt = java.time.Instant.ofEpochMilli(hold.recordedAtMs)
                        .atZone(zone)
                        .toLocalDateTime(),
                    title = card.title.orEmpty(),
                    transcript = "",
                    durationMinutes = 0,
                    handoffPending = false,
                    status = Mr20RecordStatus.LOW_INFORMATION,
                    hasCloudAudio = false,
                    durationMs = hold.durationMs,
                    localPhoneHold = hold,
                )
            }
        // An unready placeholder card linked from a local hold is replaced by the hold row.
        val heldCardIds = holds.mapNotNullTo(HashSet()) { it.localPhoneHold?.linkedCardId }
        // A placeholder whose card_id is linked from a hold is removed, so that recording appears
        // once, as the hold row.
        return visibleRows.filterNot { row ->
            val card = row.sourceCard
            card != null && card.card_id in heldCardIds && card.isUnreadyPhonePlaceholder()
        } + holds
    }

    // Rows pending deletion upstream and local deletions still in progress are both hidden.
    private fun hiddenIds(): Set<String> = pendingDeleteIds() + localDeleting

    private companion object {
        fun updateSummary(controller: Mr20DayPreviewController) {
            controller.updateSummaryDisclosure()
        }

        fun pickScenario(controller: Mr20DayPreviewController, dialog: DialogInterface, item: Int) {
            controller.scenario = item
            controller.expanded = true
            dialog.dismiss()
            controller.render()
        }
    }

    // Each refresh cancels the previous local load, so only the newest load can apply its result.
    private fun refreshLocalRecordings() {
        localJob?.cancel()
        val owner = AccountEpochGates.get(context).snapshot()
        val generation = requestGeneration
        localJob = liveScope.launch {
            val loaded = Mr20LocalRecordingStore.loadAll(context, owner.ownerUserId)
            // The loaded list is dropped if a rename or other request bumped the generation, the
            // account changed, or the UI can no longer be mutated.
            val applied = generation == requestGeneration &&
                AccountEpochGates.get(context).isCurrent(owner) &&
                Mr20RecordingDialogReentry.canMutateUi(context, binding)
            if (applied) {
                // localRecordings and localOwner are set together, so currentLocalRecordings only
                // returns rows loaded for the current account.
                localRecordings = loaded
                localOwner = owner
                dayCache.invalidateLocal()
                render()
            }
        }
    }

}
