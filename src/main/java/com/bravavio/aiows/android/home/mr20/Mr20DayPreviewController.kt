/*
 * Drives the MR20 home screen's two views: a single day (summary card plus a timeline of
 * recordings) and a filtered list of all recordings. With `live` false it renders canned preview
 * scenarios; with `live` true it loads day data in coroutines on the main dispatcher and merges in
 * local files and phone-held recordings. `reload` bumps `requestGeneration`, cancels the previous
 * job, shows any cached day at once and then launches a fresh load; async results are dropped
 * unless the generation, account snapshot, zone, language and AI-language scope still match.
 * `render` rebuilds every visible part from the controller's fields, and selection mode defers or
 * blocks refreshes until it ends.
 */
package com.bravavio.aiows.android.home.mr20

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteLanguageRepository
import com.bravavio.aiows.android.ainote.RecordingTitleProjection
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.filesync.BoxUploadFailureCountStore
import com.bravavio.aiows.android.box.filesync.LocalRecordingCloudAction
import com.bravavio.aiows.android.box.filesync.Mr20SyncBatches
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.localization.LanguageDisplayNames
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.CloudSelectionScope
import com.bravavio.aiows.android.common.network.bean.RecordingDay
import com.bravavio.aiows.android.common.network.bean.RecordingSource
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.service.RecordingPrecheckPolicy
import com.bravavio.aiows.android.common.utils.DeviceRecordingTitlePolicy
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.common.utils.LocalizedDateTemplates
import com.bravavio.aiows.android.common.view.SwipeRevealDeleteRow
import com.bravavio.aiows.android.databinding.HomeCardLayoutBinding
import com.bravavio.aiows.android.databinding.ItemMr20EventBinding
import com.bravavio.aiows.android.databinding.SheetMr20SummarySourcesBinding
import com.bravavio.aiows.android.databinding.ViewMr20DayBinding
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.actions.HomeCardActionEligibility
import com.bravavio.aiows.android.home.actions.LocalRecordingActions
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.home.adapter.HomeProcessingStage
import com.bravavio.aiows.android.home.adapter.RecordingModePresentation
import com.bravavio.aiows.android.home.adapter.bindProcessingStage
import com.bravavio.aiows.android.home.adapter.bindRecordingMode
import com.bravavio.aiows.android.home.adapter.bindRecordingSource
import com.bravavio.aiows.android.home.adapter.clearProcessingStage
import com.bravavio.aiows.android.home.adapter.formatHomeRecordingDate
import com.bravavio.aiows.android.home.adapter.homeCloudRecordingEpoch
import com.bravavio.aiows.android.home.adapter.homeLocalRecordingEpoch
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.CardFilterSheet
import com.bravavio.aiows.android.home.filter.HomeRecordingSources
import com.bravavio.aiows.android.home.filter.LocalRecordingFilter
import com.bravavio.aiows.android.home.multiselect.HomeCardSelection
import com.bravavio.aiows.android.home.view.HomeOrphanBoxCardRule
import com.bravavio.aiows.android.home.view.Mr20CloudWaitPresentation
import com.bravavio.aiows.android.home.view.isPhoneHoldWithoutCloudAudio
import com.bravavio.aiows.android.home.view.isUnreadyPhonePlaceholder
import com.bravavio.aiows.android.trans.PreTranscriptionPlayerRoute
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx3.await
import androidx.annotation.MainThread
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.MutationAuthorization
import java.time.YearMonth
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext



/**
 * Owns the MR20 day/all views over a `ViewMr20DayBinding`; the host supplies callbacks for
 * long-press, selection, filter and source changes, pending deletions, retries and phone-hold
 * play/delete/select, plus `localPhoneHolds`, which returns phone-held recordings for a set of
 * already-shown card ids, a filter and an optional day. `live` switches between real data and
 * preview scenarios; `savedState` restores the keys written by `saveState`.
 */
@Suppress("LongMethod", "LongParameterList", "TooManyFunctions")
class Mr20DayPreviewController(
    internal val binding: ViewMr20DayBinding,
    savedState: Bundle?,
    private val filterEntry: ImageView,
    internal val live: Boolean,
    private val onCardLongClick: (HomeCardTask.Card) -> Unit,
    private val onSelectionChanged: () -> Unit,
    private val onSelectLocalRecording: ((Long) -> Unit)?,
    private val pendingDeleteIds: () -> Set<String>,
    private val onListChanging: () -> Unit,
    private val sourceProvider: () -> CardFilterQuery.Source,
    private val onSourceChanged: (CardFilterQuery.Source) -> Unit,
    private val onFilterChanged: (CardFilterQuery) -> Unit,
    private val onLocalDayScopeChanged: (LocalDate?) -> Unit,
    private val onRetryRecording: ((HomeCardTask.Card) -> Unit)?,
    private val onLocalHeldRecording: ((String) -> Unit)?,
    private val localPhoneHolds: (
        Set<String>,
        CardFilterQuery,
        LocalDate?,
    ) -> List<HomeCardTask.Card>,
    private val onPlayPhoneHold: (String) -> Unit,
    private val onDeletePhoneHold: (String) -> Unit,
    private val onSelectPhoneHold: (String) -> Boolean,
    private val onRepresentedLocalHoldsChanged: (Map<String, String>) -> Unit,
    private val onSwipeDeleteCloud: (HomeCardTask.Card, String) -> Unit,
) {
    /**
     * The one running reload or load-more job; each new request cancels it first, and its
     * completion handler replays a deferred data change when the generation is still current.
     */
    private var loadJob: Job? = null
    internal val context = binding.root.context
    private val inflater = LayoutInflater.from(context)
    /**
     * Coroutines run on the main thread, so their results can touch views and controller fields
     * directly; the SupervisorJob keeps one failed child from cancelling the others.
     */
    private val liveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The earliest-date boundary is stored per (account snapshot, zone) pair, so a boundary loaded
     * for another account or time zone never counts as loaded for the current one.
     */
    internal val earliestState = Mr20EarliestDate.State<Pair<AccountEpochGate.Snapshot, ZoneId>>()
    internal var localJob: Job? = null
    private var earliestJob: Job? = null
    private var localRecordingOpenJob: Job? = null
    /**
     * Last snapshot of local recordings, read on the IO dispatcher; only used while `localOwner`
     * equals the current account snapshot.
     */
    internal var localRecordings = Mr20LocalRecordings()
    internal var localOwner = AccountEpochGates.get(context).snapshot()
    /**
     * Timeline row views cached by record id, kept across renders so the key-event filter can hide
     * and show rows without inflating them again; pruned in `renderTimeline`.
     */
    private val timelineViews = LinkedHashMap<String, TimelineRecordView>()
    internal var liveRows: List<Mr20RecordUi> = emptyList()
    /**
     * Row id to local precheck reason for the rows in the current scope, reported to the host
     * after each `updateActionRows`.
     */
    private var representedLocalHolds: Map<String, String> = emptyMap()
    /**
     * Starts true and is set back to true when the cache scope migrates; passed into day mapping
     * and adds the "local pending" part of the status line.
     */
    internal var localPending = true
    /**
     * Action cards built from the visible rows; the same list instance backs `selection`, so
     * clearing and refilling it here changes what can be selected.
     */
    private val actionCards: MutableList<HomeCardTask> = mutableListOf()
    /**
     * Rows by id, added to on every `updateActionRows` and cleared on range or date change and on
     * scope migration; `applyActionChanges` applies card actions to these rows.
     */
    internal val actionRows: MutableMap<String, Mr20RecordUi> = mutableMapOf()
    private val actionCardById: MutableMap<String, HomeCardTask.Card> = mutableMapOf()
    private val localActions by lazy { LocalRecordingActions(context, liveScope) }
    /**
     * Ids of local files whose delete has been confirmed; they are hidden at once and removed
     * again when the delete fails or when a local refresh no longer lists them.
     */
    internal val localDeleting = mutableSetOf<String>()
    /**
     * Refresh callbacks from `bindCardActions` for the rows bound now; cleared at the start of
     * `render` and `filterTimeline` and run on every selection change to redraw indicators.
     */
    private val selectionViews = mutableListOf<() -> Unit>()
    val selection = HomeCardSelection(
        actionCards,
        onChanged = {
            selectionViews.forEach { it() }
            recordingAdapter.selectionChanged()
            onSelectionChanged()
        },
    )
    private val clockFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Live mode always starts from the real current day; preview mode restores its saved "today"
     * so the demo stays on the same day after recreation. Saved date and follow-today flag are
     * passed through when present.
     */
    private var daySelection = Mr20DaySelection.restore(
        if (live) {
            LocalDate.now()
        } else {
            LocalDate.parse(savedState?.getString("mr20_today") ?: LocalDate.now().toString())
        },
        savedState?.getString("mr20_today")?.let(LocalDate::parse),
        savedState?.getString("mr20_date")?.let(LocalDate::parse),
        savedState?.takeIf { it.containsKey("mr20_follows_today") }
            ?.getBoolean("mr20_follows_today"),
    )
    private var homeActive = true
    private var keyEventsOnly = false
    private var dayReceiverRegistered = false
    /**
     * Listens for date, time, zone and minute-tick broadcasts. `refreshCalendarDay` runs first, so
     * the day selection moves forward even when the broadcast is a zone change; a reload follows
     * if the day moved or the zone changed, and nothing happens in selection mode.
     */
    private val dayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (!selection.selectionMode && (refreshCalendarDay() ||
                    intent?.action == Intent.ACTION_TIMEZONE_CHANGED)
            ) {
                reload(false)
            }
        }
    }
    /**
     * Restored view state: `all` picks the all-recordings view, `scenario` the preview scenario,
     * and `expanded` defaults to true.
     */
    private var all = savedState?.getBoolean("mr20_all") ?: false
    internal var scenario = savedState?.getInt("mr20_scenario") ?: 0
    private var expanded = savedState?.getBoolean("mr20_others_expanded", true) ?: true
    private val summaryExpansion = Mr20SummaryExpansion()
    private val summaryUpdates = Mr20SummaryProgress.UpdateTracker()
    private var summaryHasBody = false
    private var summaryReadable = false
    private var summaryUpdatedFor: Any? = null
    internal var summaryIdentity: Any? = null
    internal var summaryKind: String? = null
    /**
     * Source fingerprint paired with a client request id; the id is reused for repeated retries of
     * the same fingerprint and cleared after a successful retry.
     */
    internal var summaryRetryRequest: Pair<String, String>? = null
    internal var summaryRetryJob: Job? = null
    /**
     * Clears the "updated" marker after its display time, but hides the progress line only if it
     * still shows the "updated" text, so a pending-count text set in the meantime stays visible.
     */
    private val hideSummaryUpdated = Runnable {
        summaryUpdatedFor = null
        if (binding.summaryProgress.text.toString() ==
            context.getString(R.string.mr20_day_summary_updated)
        ) {
            binding.summaryProgress.isVisible = false
        }
    }
    internal val dayCache = Mr20DayCache()
    /**
     * Date of the last day-mode render, null after an all-mode render; `render` captures a scroll
     * anchor only when re-rendering this same date.
     */
    private var renderedDate: LocalDate? = null
    private var query = CardFilterQuery.DEFAULT
    /**
     * Only index 0 (the day view's scroll offset) is read and written; the whole array is saved
     * and restored.
     */
    private val scrollPositions = IntArray(2)
    /**
     * All-list position: the layout manager state plus the key and top offset of the first visible
     * item, used in that order of preference by `renderRecords`.
     */
    private var allScrollState: Parcelable? = savedState?.getParcelable("mr20_all_scroll_state")
    private var allAnchorKey: String? = savedState?.getString("mr20_all_anchor_key")
    private var allAnchorOffset = savedState?.getInt("mr20_all_anchor_offset") ?: 0
    private val recordingLayoutManager by lazy { LinearLayoutManager(context) }
    private val recordingSwipeScope = SwipeRevealDeleteRow.Scope()
    /**
     * Each list item is bound through `bindRecord` and wired to the same selection, swipe and menu
     * handling as timeline rows.
     */
    private val recordingAdapter: Mr20RecordingListAdapter by lazy {
        Mr20RecordingListAdapter(BindRecordFunction(this), recordingSwipeScope) { card, row ->
            bindCardActions(card, row)
        }
    }
    /**
     * Result of the last sync-batch recovery probe; cleared by each `reload` and passed to
     * `needsPolling` in `applyActionChanges`.
     */
    private var metadataRecoveryPending = false
    /**
     * True while a render still owes the all-list a position restore; cleared by a user drag or
     * once the restore is done. While true, `saveScrollPosition` keeps the earlier saved position.
     */
    private var restoreAllScroll = false
    /**
     * Record id and pixel offset of the day event at the top of the scroll view, used to put that
     * event back in place after a re-render.
     */
    private var dayAnchorId: String? = null
    private var dayAnchorOffset = 0
    internal var dayPages: Mr20DayPages? = null
    internal var dialog: Dialog? = null
    /**
     * Bumped by full renders so cached timeline rows bind again; `filterTimeline` leaves it
     * unchanged so toggling the key-event filter reuses existing bindings.
     */
    private var timelineRevision = 0
    /**
     * Display scope and date the cached timeline views belong to; a change clears the cache.
     */
    private var timelineScope: Pair<Mr20DayCache.Scope, LocalDate>? = null

    init {
        binding.demoBanner.isVisible = !live
        binding.dayRefresh.isEnabled = live
        binding.dayRefresh.setColorSchemeResources(R.color.mr20_day_accent)
        binding.recordList.layoutManager = recordingLayoutManager
        // The list does not save its own state; its position is handled by `saveScrollPosition`,
        // `saveState` and `renderRecords`.
        binding.recordList.isSaveEnabled = false
        binding.recordList.adapter = recordingAdapter
        binding.recordList.itemAnimator = null
        binding.eventsLoadMore.setOnClickListener { loadMore(false) }
        binding.statesLoadMore.setOnClickListener { loadMore(true) }
        // A user drag cancels any pending position restore and closes an open swipe row.
        binding.recordList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    restoreAllScroll = false
                    recordingSwipeScope.close()
                }
            }
        })
        binding.scroll.setOnScrollChangeListener { _, _, y, _, oldY ->
            if (y != oldY) recordingSwipeScope.close()
        }
        // Pull-to-refresh may start only when the visible scroller is at its top: the list in all
        // mode, the scroll view in day mode.
        binding.dayRefresh.setOnChildScrollUpCallback { _, _ ->
            if (all) binding.recordList.canScrollVertically(-1) else binding.scroll.canScrollVertically(-1)
        }
        binding.dayRefresh.setOnRefreshListener { requestRefresh() }
        savedState?.getIntArray("mr20_scroll")?.copyInto(scrollPositions)
        // The array order must match `saveState`: sort, order, time range, duration, status.
        // `valueOf` throws on an unknown name; the source is not saved and comes from
        // `sourceProvider`.
        savedState?.getStringArray("mr20_filter")?.let {
            query = CardFilterQuery(
                CardFilterQuery.SortBy.valueOf(it[0]),
                CardFilterQuery.Order.valueOf(it[1]),
                CardFilterQuery.TimeRange.valueOf(it[2]),
                CardFilterQuery.Duration.valueOf(it[3]),
                CardFilterQuery.TranscribeStatus.valueOf(it[4]),
            )
        }
        binding.todayTab.setOnClickListener { changeRange(false) }
        binding.allTab.setOnClickListener { changeRange(true) }
        binding.previous.setOnClickListener { changeDate(date.minusDays(1)) }
        // Moving forward stops at today.
        binding.next.setOnClickListener { if (date < today) changeDate(date.plusDays(1)) }
        binding.calendar.setOnClickListener { showCalendar() }
        binding.date.setOnClickListener { showCalendar() }
        // Re-render when the collapsed summary preview starts or stops being ellipsized.
        binding.summaryTitle.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (summaryReadable && !summaryExpansion.expanded) {
                // A null layout (not laid out yet) counts as not overflowing; a change is only
                // recorded and re-rendered when the overflow state flips.
                val layout = binding.summaryTitle.layout
                val overflows = layout != null && (0 until layout.lineCount)
                    .any { line -> layout.getEllipsisCount(line) > 0 }
                if (summaryExpansion.previewOverflows != overflows) {
                    summaryExpansion.observePreviewOverflow(overflows)
                    // Posted so the re-render runs after the current layout pass, keeping the
                    // day's scroll offset.
                    binding.summaryTitle.post { render(preserveDayOffset = true) }
                }
            }
        }
        binding.summaryToggle.setOnClickListener {
            summaryExpansion.toggle()
            render(false, true)
        }
        binding.othersHeader.setOnClickListener {
            expanded = !expanded
            render(false)
        }
        // Preview-only scenario picker. Choosing a different scenario resets the view state and
        // bumps `requestGeneration` so no earlier request can apply its result; choosing the same
        // one only closes the dialog.
        binding.demoBanner.setOnClickListener {
            dialog = AlertDialog.Builder(context)
                .setTitle(R.string.mr20_day_preview)
                .setSingleChoiceItems(R.array.mr20_day_scenarios, scenario) { di, which ->
                    if (which != scenario) {
                        scenario = which
                        all = false
                        expanded = true
                        restoreAllScroll = false
                        loading = false
                        receivedStatus = null
                        refreshFailed = false
                        lastDisplayScope = null
                        lastDisplayDate = null
                        summaryUpdatedFor = null
                        summaryIdentity = null
                        summaryKind = null
                        requestGeneration += 1
                        loadJob?.cancel()
                    }
                    di.dismiss()
                    render()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        // Live mode starts a load (which also renders); preview renders straight away.
        if (live) reload() else render()
    }

    /**
     * Scope and date of the last `reload`; the next reload keeps the shown day only if date,
     * owner, endpoint and zone are unchanged.
     */
    private var lastDisplayScope: Mr20DayCache.Scope? = null
    private var lastDisplayDate: LocalDate? = null
    internal var liveDay: Mr20DayUi? = null
    /**
     * Incremented whenever a new request starts or older results must be ignored; async work
     * captures it and compares before applying anything.
     */
    internal var requestGeneration = 0
    internal var loading = false
    internal var refreshFailed = false
    internal var pendingDataRefresh = false
    /**
     * Status line built by `applyDay`; in live day mode it replaces the text derived from the day
     * status.
     */
    internal var receivedStatus: String? = null

    companion object {
        /**
         * How long "summary updated" stays visible, in milliseconds.
         */
        private const val SUMMARY_UPDATED_VISIBLE_MS = 3_000L
        /**
         * Identity tag marking a card action hidden by selection mode, so only actions hidden that
         * way are shown again when selection ends.
         */
        private val HIDDEN_FOR_SELECTION = Any()

        fun updateSummary(controller: Mr20DayPreviewController) {
            controller.updateSummaryDisclosure()
        }
        fun pickScenario(controller: Mr20DayPreviewController, dialog: DialogInterface, item: Int) {
            controller.scenario = item
            controller.expanded = true
            dialog.dismiss()
            controller.render()
        }
        /**
         * Maps a record status to its display string resource.
         */
        fun statusText(status: Mr20RecordStatus): Int = when (status) {
            Mr20RecordStatus.PROCESSING -> R.string.mr20_day_processing
            Mr20RecordStatus.FAILED -> R.string.mr20_day_failed
            Mr20RecordStatus.LOW_INFORMATION -> R.string.mr20_day_low_information
            Mr20RecordStatus.DONE -> R.string.mr20_day_record_ready
        }
        /**
         * Known zero renders as "00:00"; otherwise the formatter is used and a null result gives
         * an empty string. With more than one segment the base text is wrapped with the segment
         * count, e.g. base text and 3 segments go into the segments string.
         */
        fun duration(context: Context, row: Mr20RecordUi): String {
            // A known zero duration shows as 00:00; anything else goes through the formatter.
            val base = if (row.durationMs == 0L) "00:00"
            else DurationFormatter.format(row.durationMs) ?: return ""
            return if (row.segments > 1) {
                context.getString(R.string.mr20_day_duration_segments, base, row.segments)
            } else base
        }
    }

    internal val today: LocalDate
        get() = daySelection.today

    internal val date: LocalDate
        get() = daySelection.date

    /**
     * Earliest known day: the ledger's earliest date, or an older local phone hold.
     */
    internal val earliestDate: LocalDate?
        get() {
            // Null while the ledger boundary is not loaded for the current scope, even when phone
            // holds exist. Otherwise the earlier of the two: ledger day 10 and a hold recorded on
            // day 8 give day 8.
            val ledgerEarliest = earliestState.value(earliestScope) ?: return null
            val zone = java.time.ZoneId.systemDefault()
            // All holds are asked for: no card ids excluded, default filter, no day restriction.
            val holdEarliest = localPhoneHolds(emptySet(), CardFilterQuery.DEFAULT, null)
                .mapNotNull { card ->
                    card.localPhoneHold?.let {
                        java.time.Instant.ofEpochMilli(it.recordedAtMs).atZone(zone).toLocalDate()
                    }
                }
                .minOrNull()
            return if (holdEarliest == null) ledgerEarliest else minOf(ledgerEarliest, holdEarliest)
        }

    /**
     * Recomputed on every read, so it always reflects the current account and system zone.
     */
    internal val earliestScope: Pair<AccountEpochGate.Snapshot, java.time.ZoneId>
        get() = AccountEpochGates.get(context).snapshot() to java.time.ZoneId.systemDefault()

    /**
     * Applies pending card actions to the tracked rows and redraws. A title change counts as a
     * rename; in live mode it makes in-flight results stale (generation bump plus cancel) and,
     * when the data may still be changing, schedules a delayed reload.
     */
    fun applyActionChanges() {
        // Returns the updated rows; comparing with `actionRows` before they are written back
        // detects a rename.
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
        // Bumping the generation and cancelling the job means an older response cannot overwrite
        // the renamed rows.
        if (live && renamed) {
            requestGeneration++
            pendingDataRefresh = false
            loadJob?.cancel()
            loading = false
            binding.dayRefresh.isRefreshing = false
        }
        // All mode replaces the list rows; day mode pushes the updated source cards into the cache
        // and re-applies the cached day, or patches `liveDay` directly when no cached day exists.
        if (all) {
            liveRows = rows
        } else {
            dayCache.updateCards(rows.mapNotNull { row -> row.sourceCard?.let { it.card_id to it } }.toMap())
            dayPages = dayCache.pages(date)
            dayCache.get(date)?.let { applyDay(it) }
            if (dayCache.get(date) == null) {
                liveDay = liveDay?.copy(records = rows)
            }
        }
        render(false)
        // The delayed reload only starts while home is active and not selecting; generation,
        // owner, language and zone are captured now and checked again after the delay.
        if (live && reloadAfterRename && homeActive && !selection.selectionMode) {
            val generation = requestGeneration
            val owner = AccountEpochGates.get(context).snapshot()
            val languageTag = ApiClient.currentLanguageTag()
            val zone = ZoneId.systemDefault()
            loadJob = liveScope.launch { applyActionChangesReload(generation, owner, languageTag, zone) }
        }
    }

    /**
     * Entering selection mode calls `release`, which stops loads and the day receiver, and expands
     * the list. Leaving posts a re-entry that runs only if the view is still shown and selection
     * has not restarted.
     */
    fun setSelectionMode(enabled: Boolean) {
        if (enabled) {
            release()
            expanded = true
            render(false)
        }
        binding.dayRefresh.isEnabled = !enabled
        // The tab row, date row, filter entry and others header are hidden or disabled during
        // selection, as is pull-to-refresh.
        binding.todayTab.parent.let { (it as View).visibility = if (enabled) View.GONE else View.VISIBLE }
        binding.dateRow.visibility = if (all || enabled) View.GONE else View.VISIBLE
        renderFilterVisibility()
        binding.othersHeader.isEnabled = !enabled
        if (!enabled) binding.root.post {
            if (binding.root.isShown && !selection.selectionMode) {
                saveScrollPosition()
                onHomeReentered()
            }
        }
    }

    /**
     * Live mode merges local recordings and local phone holds into the loaded day (or an empty day
     * before the first load); preview mode uses the scenario data.
     */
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
                // A cloud-backed source file among the merged records marks the day as processing;
                // local-only files keep the loaded status.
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

    /**
     * Merges local recordings with the loaded rows and phone holds, drops pending deletions and
     * local deletes, and keeps local files only when they match the current filter at this moment.
     */
    private fun allRows(): List<Mr20RecordUi> =
        withLocalPhoneHolds(currentLocalRecordings().merge(liveRows))
            .filter { it.id !in hiddenIds() }

            // Local files must also match the active filter.
            .filter { row -> row.sourceFile == null || LocalRecordingFilter.matches(row.sourceFile, query, Instant.now(), java.time.ZoneId.systemDefault()) }

    /**
     * Called when phone holds change; redraws without restoring scroll and keeps the day's offset.
     */
    fun refreshLocalPhoneHolds() {
        if (live) render(false, true)
    }

    /**
     * Adds phone-held recordings that no shown cloud card represents. Example: unready placeholder
     * card c1 and a hold linked to c1 — c1 is not counted as represented, so the hold is returned,
     * then c1 is removed and the hold row takes its place.
     */
    private fun withLocalPhoneHolds(
        rows: List<Mr20RecordUi>,
        selectedDay: LocalDate? = null,
    ): List<Mr20RecordUi> {
        // Phone-hold cards without cloud audio are dropped here; the local hold row stands for
        // them instead.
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
                // Hold rows get id "local-phone:<session>", use the hold time for both recorded
                // and imported time, no description or minutes, and the low-information status.
                Mr20RecordUi(
                    id = "local-phone:${hold.sessionId}",
                    recordedAt = java.time.Instant.ofEpochMilli(hold.recordedAtMs)
                        .atZone(zone)
                        .toLocalDateTime(),
                    importedAt = java.time.Instant.ofEpochMilli(hold.recordedAtMs)
                        .atZone(zone)
                        .toLocalDateTime(),
                    title = card.title.orEmpty(),
                    description = "",
                    minutes = 0,
                    keyEvent = false,
                    status = Mr20RecordStatus.LOW_INFORMATION,
                    durationMs = hold.durationMs,
                    localPhoneHold = hold,
                )
            }
        // An unready placeholder card linked from a local hold is replaced by the hold row.
        val heldCardIds = holds.mapNotNullTo(HashSet()) { it.localPhoneHold?.linkedCardId }
        return visibleRows.filterNot { row ->
            val card = row.sourceCard
            card != null && card.card_id in heldCardIds && card.isUnreadyPhonePlaceholder()
        } + holds
    }

    /**
     * Ids hidden from every view: host pending deletions plus local deletes in progress.
     */
    private fun hiddenIds(): Set<String> = pendingDeleteIds() + localDeleting

    /**
     * Only the latest local read is kept: the previous one is cancelled, and the new one captures
     * the generation and owner it must still match when it finishes.
     */
    private fun refreshLocalRecordings() {
        localJob?.cancel()
        val owner = AccountEpochGates.get(context).snapshot()
        val generation = requestGeneration
        localJob = liveScope.launch { refreshLocalRecordings(generation, owner) }
    }

    /**
     * Writes the keys the constructor and `init` read back; the scroll position is saved first so
     * the stored values are current.
     */
    fun saveState(out: Bundle) {
        saveScrollPosition()
        out.putString("mr20_today", today.toString())
        out.putString("mr20_date", date.toString())
        out.putBoolean("mr20_follows_today", daySelection.followsToday)
        out.putBoolean("mr20_all", all)
        out.putBoolean("mr20_others_expanded", expanded)
        out.putInt("mr20_scenario", scenario)
        out.putIntArray("mr20_scroll", scrollPositions)
        out.putParcelable("mr20_all_scroll_state", allScrollState)
        out.putString("mr20_all_anchor_key", allAnchorKey)
        out.putInt("mr20_all_anchor_offset", allAnchorOffset)
        out.putStringArray(
            "mr20_filter",
            arrayOf(
                query.sortBy.name,
                query.order.name,
                query.timeRange.name,
                query.duration.name,
                query.status.name
            )
        )
    }

    /**
     * Returns whether the day selection changed. When the selected date itself moved (it was
     * following today), the day scroll and loaded day are dropped so the old day's data is not
     * shown under the new date.
     */
    private fun refreshCalendarDay(): Boolean {
        if (!live) return false
        val refreshed = daySelection.refresh(LocalDate.now())
        if (refreshed == daySelection) return false
        if (refreshed.date != date) {
            scrollPositions[0] = 0
            liveDay = null
        }
        daySelection = refreshed
        return true
    }

    /**
     * Marks home active, refreshes the AI-note language in the background and reloads only if that
     * scope changed meanwhile, registers the day receiver once, then (outside selection mode)
     * updates the day, forces the earliest-date boundary and reloads or re-renders.
     */
    fun onHomeReentered() {
        homeActive = true
        if (live) {
            val epoch = AiNoteLanguageRepository.scope(context)
            val token = AiNoteLanguageRepository.token(context)
            if (token != null) liveScope.launch {
                runCatching { AiNoteLanguageRepository.refresh(context, token) }
                if (homeActive && epoch != AiNoteLanguageRepository.scope(context)) reload(false)
            }
        }
        if (live && !dayReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_TIME_TICK)
            }
            ContextCompat.registerReceiver(
                context,
                dayReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            dayReceiverRegistered = true
        }
        // In selection mode the receiver is registered but no refresh happens.
        if (selection.selectionMode) return
        refreshCalendarDay()
        refreshEarliestDate(force = true)
        if (live) reload() else render(restoreScroll = false)
    }

    /**
     * Reacts to changed recording data. A day rollover triggers a full reload; otherwise local
     * recordings are re-read, and the server reload is deferred while selecting or while a load
     * runs, to be replayed by that load's completion handler.
     */
    fun onRecordingDataChanged() {
        if (!live) return
        refreshEarliestDate(force = true)
        if (!selection.selectionMode) {
            if (refreshCalendarDay()) {
                reload(false)
                return
            }
            refreshLocalRecordings()
        }
        // 选择态或仍在加载时，刷新延后处理。
        if (selection.selectionMode || loadJob?.isActive == true) {
            pendingDataRefresh = true
            return
        }
        saveScrollPosition()
        Log.d("Mr20Day", "录音数据变化，自动刷新 date=$date all=$all")
        reload(false)
    }

    /**
     * Removes deleted ids from the cache, list rows and loaded day, and bumps the generation so an
     * in-flight response that may still hold those ids is ignored. With `refresh` false only the
     * state is updated.
     */
    fun onDeletionSettled(deleted: Set<String>, refresh: Boolean) {
        refreshEarliestDate(force = true)
        requestGeneration++
        pendingDataRefresh = false
        loadJob?.cancel()
        dayCache.removeCards(deleted)
        dayPages = dayCache.pages(date)
        liveRows = liveRows.filterNot { it.id in deleted }
        liveDay = liveDay?.copy(records = liveDay?.records?.filterNot { it.id in deleted }.orEmpty())
        if (!refresh) return
        render(restoreScroll = false)
        onRecordingDataChanged()
    }

    /**
     * Stops all activity for an inactive screen: closes swipe rows, unregisters the receiver,
     * saves scroll, invalidates all requests and the earliest-date boundary, and dismisses any
     * dialog.
     */
    fun release() {
        recordingSwipeScope.close()
        homeActive = false
        if (dayReceiverRegistered) {
            context.unregisterReceiver(dayReceiver)
            dayReceiverRegistered = false
        }
        saveScrollPosition()
        requestGeneration++
        pendingDataRefresh = false
        loadJob?.cancel()
        localJob?.cancel()
        earliestJob?.cancel()
        earliestState.invalidate()
        binding.dayRefresh.isRefreshing = false
        dialog?.dismiss()
        dialog = null
    }

    /**
     * The source part of the filter always comes from the host; the rest is kept here.
     */
    fun currentFilterQuery(): CardFilterQuery {
        return query.copy(source = sourceProvider())
    }

    /**
     * Describes the current selection for cloud bulk actions. All mode sends the filters evaluated
     * at this moment; day mode sends date, zone and key-event flag, with de-duplicated key-event
     * ids only when the filter is on. Day mode requires `liveDay` to be loaded and throws
     * otherwise.
     */
    fun cloudSelectionScope(): CloudSelectionScope {
        val timeZone = ZoneId.systemDefault()
        return if (all) {
            CloudSelectionScope(
                filters = currentFilterQuery().toCloudSelectionParams(
                    Instant.now(),
                    timeZone
                )
            )
        } else {
            val day = requireNotNull(liveDay)
            CloudSelectionScope(
                view = "recording_day",
                date = date.toString(),
                timeZone = timeZone.id,
                keyEventsOnly = keyEventsOnly,
                keyEventIds = if (keyEventsOnly) {
                    day.records.filter { it.keyEvent }.map { it.id }.distinct()
                } else {
                    null
                }
            )
        }
    }

    /**
     * Syncs the source first even in selection mode, then opens the sheet. Applying a filter
     * switches to the all view and drops the saved list state, so the list opens at the anchor or
     * top.
     */
    fun showFilter() {
        query = currentFilterQuery()
        if (selection.selectionMode) return
        CardFilterSheet.show(context, query, showSortGroups = true) { updated ->
            onListChanging()
            onSourceChanged(updated.source)
            query = updated
            onFilterChanged(updated)
            saveScrollPosition()
            all = true
            allScrollState = null
            if (live) reload() else render()
        }
    }

    /**
     * Switching range is blocked in selection mode; going back to the day view always lands on
     * today with the scroll reset and the loaded day cleared.
     */
    private fun changeRange(toAll: Boolean) {
        if (selection.selectionMode) return
        onListChanging()
        actionRows.clear()
        saveScrollPosition()
        all = toAll
        if (!toAll) {
            refreshCalendarDay()
            daySelection = daySelection.select(today)
            scrollPositions[0] = 0
            liveDay = null
        }
        if (live) reload() else render()
    }

    /**
     * Ignored in selection mode or when the date falls outside the earliest-date boundary;
     * otherwise selects the date, expands, resets the day scroll and loads.
     */
    internal fun changeDate(newDate: LocalDate) {
        if (selection.selectionMode || !Mr20EarliestDate.permits(newDate, today, earliestDate)) return
        onListChanging()
        actionRows.clear()
        refreshCalendarDay()
        daySelection = daySelection.select(newDate)
        expanded = true
        scrollPositions[0] = 0
        binding.dayRefresh.isRefreshing = false
        if (live) reload() else render()
    }

    /**
     * Opens the month calendar. A dialog-local job fetches one month's event dates at a time and
     * is cancelled on dismiss; the account snapshot taken now lets a late result for another
     * account close the dialog instead.
     */
    private fun showCalendar() {
        dialog?.dismiss()
        var loadJob: Job? = null
        val authorization = AccountEpochGates.get(context).snapshot()
        val zone = ZoneId.systemDefault()
        val dialog = Mr20CalendarDialog(
            context,
            date,
            today,
            { earliestDate },
            { month, dialog ->
                loadJob?.cancel()
                loadJob = liveScope.launch { showCalendarEvents(month, zone, authorization, dialog) }
            }
        ) { newDate -> changeDate(newDate) }
        dialog.setOnDismissListener { loadJob?.cancel() }
        dialog.show()
        this.dialog = dialog
    }

    /**
     * The filter entry and source chip only show in the all view outside selection mode; the chip
     * also needs a non-default source.
     */
    private fun renderFilterVisibility() {
        val visible = all && !selection.selectionMode
        filterEntry.isVisible = visible
        binding.sourceFilterLabel.isVisible = visible && query.source != CardFilterQuery.Source.ALL
    }

    /**
     * Rebuilds the visible view from current state. `restoreScroll` reapplies the saved day
     * scroll; `preserveDayOffset` keeps the current scroll offset instead of anchoring to an
     * event.
     */
    internal fun render(restoreScroll: Boolean = true, preserveDayOffset: Boolean = false) {
        // Raw scroll offset, captured only when the caller asked to preserve it.
        val scrollRow = binding.scroll.scrollY.takeIf { preserveDayOffset }
        // An event anchor is captured only when re-rendering the same date in day mode; a new
        // date, the all view or an explicit offset request clears it.
        if (all || renderedDate != date || preserveDayOffset) {
            dayAnchorId = null
        } else {
            captureDayAnchor()
        }
        renderedDate = date.takeUnless { all }
        selectionViews.clear()
        binding.todayTab.text = if (date == today) {
            context.getString(R.string.mr20_day_today)
        } else {
            LocalizedDateTemplates.format(date, "MMMd", AppLocaleResolver.effectiveLocale())
        }
        listOf(binding.todayTab to !all, binding.allTab to all).forEach { (tab, selected) ->
            tab.setTextColor(ContextCompat.getColor(context, if (selected) R.color.mr20_day_accent else R.color.mr20_day_body))
            tab.isSelected = selected
        }
        renderFilterVisibility()
        binding.sourceFilterLabel.text = context.getString(HomeRecordingSources.labelRes(query.source)) + " ×"
        // Tapping the source chip resets the source to all, tells the host, and reloads.
        binding.sourceFilterLabel.setOnClickListener {
            query = query.copy(source = CardFilterQuery.Source.ALL)
            onSourceChanged(query.source)
            onFilterChanged(query)
            reload(false)
        }
        filterEntry.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, if (query.isModified) R.color.mr20_day_accent else R.color.mr20_day_body))
        binding.dateRow.isVisible = !all && !selection.selectionMode
        binding.scroll.isVisible = !all
        binding.allContent.isVisible = all
        val hidden = hiddenIds()
        // Pending and local deletions are removed from the list rows and the day records before
        // anything is drawn.
        liveRows = liveRows.filterNot { it.id in hidden }
        val source = if (all) null else day().let { day -> day.copy(records = day.records.filterNot { it.id in hidden }) }
        // Preview all mode mixes the sample records of other dates with the current scenario's
        // records for the selected date, then applies the filter.
        val visible = if (all) {
            if (live) allRows() else filterMr20PreviewRecords(
                Mr20PreviewData.records(today).filterNot { it.recordedAt.toLocalDate() == date } + day().records,
                query,
                "",
                today,
            )
        } else {
            requireNotNull(source).timeline(keyEventsOnly)
        }
        // Action rows and cards are rebuilt from what will be shown, before rows bind and look up
        // their cards.
        updateActionRows(visible)
        val displayScope = currentDisplayScope()
        // Expansion state is tied to scope and date plus the summary identity: the server summary
        // in live mode, title and body in preview, null when no summary is shown.
        summaryExpansion.update(
            displayScope to date,
            if (all || source?.showSummary != true) null else if (live) summaryIdentity else source.summaryTitle to source.summaryBody,
        )
        if (all) {
            binding.status.isVisible = false
            clearTimeline()
            renderRecords(visible, restoreScroll)
            return
        }
        val data = requireNotNull(source)
        binding.date.text = (if (date == today) "${context.getString(R.string.today_label)} · " else "") +
            LocalizedDateTemplates.format(date, "MMMEd", AppLocaleResolver.effectiveLocale())
        // With no known boundary the previous-day button stays enabled.
        binding.previous.isEnabled = earliestDate?.let { date > it } ?: true
        binding.previous.alpha = if (binding.previous.isEnabled) 1f else 0.3f
        binding.next.isEnabled = date < today
        binding.next.alpha = if (date >= today) 0.3f else 1f
        binding.status.text = when (data.status) {
            Mr20DayStatus.READY -> AppLocaleResolver.quantityString(context, R.plurals.mr20_day_ready, data.records.size, data.records.size)
            Mr20DayStatus.PROCESSING -> context.getString(R.string.mr20_day_processing)
            Mr20DayStatus.EMPTY -> ""
            Mr20DayStatus.FAILED -> context.getString(R.string.mr20_day_failed)
            Mr20DayStatus.SUMMARY_FAILED -> context.getString(R.string.mr20_day_summary_failed)
            Mr20DayStatus.OFFLINE -> context.getString(R.string.mr20_day_offline)
        }
        // The latest received status replaces the day status.
        if (live && !all) receivedStatus?.let { binding.status.text = it }
        // A row whose source file has a cloud-wait presentation, on a day without a summary, shows
        // the waiting message in place of any other status.
        val cloudWaiting = !data.showSummary && data.records.any { row ->
            row.sourceFile?.let { source ->
                Mr20CloudWaitPresentation.forRow(source, source.ownerFingerprint)
            } != null
        }
        if (cloudWaiting) binding.status.setText(R.string.bond_cloud_day_waiting)
        binding.status.isVisible = !all && binding.status.text.isNotBlank()
        val pages = dayPages
        binding.coverageNotice.text = if (live) coverageNotice(dayCache.get(date)) else ""
        binding.coverageNotice.isVisible = binding.coverageNotice.text.isNotBlank()
        // Load-more buttons show when a page cursor has more items or its last load failed; a
        // failure switches the label to retry.
        binding.eventsLoadMore.isVisible = live && pages?.let { it.events.hasMore || it.events.error } == true
        binding.statesLoadMore.isVisible = live && pages?.let { it.states.hasMore || it.states.error } == true
        binding.eventsLoadMore.isEnabled = !loading && !selection.selectionMode
        binding.statesLoadMore.isEnabled = !loading && !selection.selectionMode
        binding.eventsLoadMore.setText(if (pages?.events?.error == true) R.string.mr20_day_retry_events else R.string.mr20_day_more_events)
        binding.statesLoadMore.setText(if (pages?.states?.error == true) R.string.mr20_day_retry_states else R.string.mr20_day_more_states)
        binding.summaryCard.isVisible = !all && data.showSummaryCard
        // Null in preview mode; when set, the progress line shows the pending count, so the
        // processing fallback body is left empty to avoid repeating it.
        val total = if (live) Mr20SummaryProgress.pendingCount(data) else null
        binding.summaryKind.setText(
            if (data.showSummary && summaryKind == "light") R.string.mr20_day_light_summary else R.string.mr20_day_summary,
        )
        if (data.showSummary) {
            binding.summaryTitle.text = data.summaryTitle
            binding.summaryBody.text = data.summaryBody
        } else {
            // Pick a title and body that explain why no summary is shown.
            val (fallbackTitle, fallbackBody) = when {
                // Conditions are checked in order, so a cloud wait or processing outranks quota
                // exhaustion, which outranks summary or record failures; with none of them the
                // empty-day text is used.
                cloudWaiting -> R.string.bond_cloud_summary_waiting_title to R.string.bond_cloud_summary_waiting_body
                data.status == Mr20DayStatus.PROCESSING -> R.string.mr20_day_summary_pending_title to R.string.mr20_day_processing
                data.records.any { it.status == Mr20RecordStatus.PROCESSING } -> R.string.mr20_day_summary_pending_title to R.string.mr20_day_processing
                data.records.any { it.quotaExhausted } -> {
                    R.string.mr20_day_summary_unavailable_title to R.string.quota_transcription_exhausted_desc
                }
                data.status == Mr20DayStatus.SUMMARY_FAILED -> R.string.mr20_day_summary_unavailable_title to R.string.mr20_day_summary_failed
                data.status == Mr20DayStatus.FAILED -> R.string.mr20_day_summary_unavailable_title to R.string.mr20_day_failed
                data.records.any { it.status == Mr20RecordStatus.FAILED } -> R.string.mr20_day_summary_unavailable_title to R.string.mr20_day_failed
                else -> R.string.mr20_day_summary_empty_title to R.string.mr20_day_summary_empty_body
            }
            binding.summaryTitle.setText(fallbackTitle)
            // Quota exhaustion shows the reset-date text; processing with a pending count shows
            // nothing; otherwise the fallback body string.
            binding.summaryBody.text =
                if (fallbackBody == R.string.quota_transcription_exhausted_desc) {
                    QuotaResetDate.transcriptionExhausted(context)
                } else if (fallbackBody == R.string.mr20_day_processing && total != null) {
                    ""
                } else {
                    context.getString(fallbackBody)
                }
        }
        renderSummaryProgress(data, displayScope, total)
        binding.summaryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(if (data.showSummary) R.dimen.mr20_day_body_size else R.dimen.mr20_day_title_size))
        binding.summaryTitle.typeface = Typeface.create(binding.summaryTitle.typeface, if (data.showSummary) Typeface.NORMAL else Typeface.BOLD)
        binding.summaryBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(if (data.showSummary) R.dimen.mr20_day_body_size else R.dimen.mr20_day_caption_size))
        summaryReadable = data.showSummary
        summaryHasBody = !data.summaryBody.isNullOrBlank()
        // A readable summary collapses to three ellipsized lines; the layout listener in `init`
        // detects whether that clips text and shows the toggle.
        binding.summaryTitle.maxLines = if (data.showSummary && !summaryExpansion.expanded) 3 else Integer.MAX_VALUE
        binding.summaryTitle.ellipsize = if (data.showSummary && !summaryExpansion.expanded) TextUtils.TruncateAt.END else null
        updateSummaryDisclosure()
        // The body shows only for fallback text, or for a summary once expanded.
        binding.summaryBody.isVisible = binding.summaryBody.text.isNotBlank() && (!data.showSummary || summaryExpansion.expanded)
        binding.highlightCard.isVisible = !all && data.records.isNotEmpty()
        binding.filterKeyEvents.isEnabled = !selection.selectionMode
        binding.filterKeyEvents.isChecked = keyEventsOnly
        binding.filterKeyEvents.isChipIconVisible = !keyEventsOnly
        // The key-event chip updates the timeline in place via `filterTimeline` instead of a full
        // render.
        binding.filterKeyEvents.setOnClickListener {
            keyEventsOnly = binding.filterKeyEvents.isChecked
            filterTimeline()
        }
        renderTimeline(data, displayScope, true)
        // The secondary list is always hidden in the day view.
        binding.othersHeader.isVisible = false
        binding.others.isVisible = false
        binding.others.removeAllViews()
        // A pending language target wins; otherwise a previous-language notice appears when the
        // summary is from an earlier language and either no count is pending or target and summary
        // language differ. A reason-specific policy line is appended after it.
        val policy = mutableListOf<String>()
        if (data.languageTargetPending) {
            policy += context.getString(R.string.policy_updating_language)
        } else if (data.summaryPrevious && (total == null || data.targetLanguage != null && data.summaryLanguage != data.targetLanguage)) {
            policy += context.getString(
                if (data.status == Mr20DayStatus.SUMMARY_FAILED) R.string.policy_previous_language_failed else R.string.policy_previous_language,
                displayLanguage(data.targetLanguage),
                displayLanguage(data.summaryLanguage),
            )
        }
        when (data.languageReason) {
            "single_source" -> R.string.policy_day_source
            "app" -> R.string.policy_day_app
            "fixed" -> R.string.policy_day_fixed
            "unknown_source" -> R.string.policy_unknown_day
            "mixed_sources" -> R.string.policy_mixed_day
            else -> null
        }?.let { policy += context.getString(it, displayLanguage(data.targetLanguage)) }
        binding.summaryLanguageNotice.text = policy.joinToString("\n")
        binding.summaryLanguageNotice.isVisible = binding.summaryLanguageNotice.text.isNotBlank()
        binding.summaryRetry.isVisible = data.canRetrySummary
        // Retry is enabled only while no retry is running and AI consent is accepted.
        binding.summaryRetry.isEnabled = summaryRetryJob?.isActive != true && AiConsentGate.isAccepted()
        binding.summaryRetry.setOnClickListener { retryDaySummary() }
        val sources = if (live) Mr20SummaryProgress.visibleSources(data) else emptyList()
        binding.summarySources.isVisible = sources.isNotEmpty()
        if (sources.isNotEmpty()) {
            binding.summarySources.text = AppLocaleResolver.quantityString(
                context,
                R.plurals.mr20_day_summary_sources,
                sources.size,
                sources.size,
            )
            binding.summarySources.setOnClickListener {
                if (!selection.selectionMode) showSummarySources(sources)
            }
        } else {
            // Drop the handler while no sources are shown.
            binding.summarySources.setOnClickListener(null)
        }
        // The empty text shows when the day has no records and either nothing is loaded yet in
        // live mode or the status is empty; loading and failure take priority in its wording.
        binding.empty.isVisible = data.records.isEmpty() && (live && liveDay == null || data.status == Mr20DayStatus.EMPTY)
        binding.empty.setText(
            when {
                live && liveDay == null && loading -> R.string.mr20_day_loading
                live && liveDay == null && refreshFailed -> R.string.mr20_day_refresh_failed
                else -> R.string.mr20_day_empty
            },
        )
        // Date and anchor are captured so the posted scroll is skipped when the date changed
        // before it runs.
        val rebindDate = date
        val rebindAnchor = dayAnchorId
        val rebindOffset = dayAnchorOffset
        if (restoreScroll || rebindAnchor != null || scrollRow != null) binding.scroll.post {
            if (date != rebindDate) return@post
            if (rebindAnchor != null) {
                val child = binding.content.findViewWithTag<View>(rebindAnchor)
                if (child != null) {
                    // The anchor row goes back to its captured offset. The result is converted to
                    // scroll coordinates from the row's top within the content, minus that
                    // offset.
                    binding.scroll.smoothScrollTo(
                        0,
                        dayViewTop(child) - rebindOffset,
                    )
                } else {
                    dayAnchorId = null
                    binding.scroll.smoothScrollTo(0, 0)
                }
            } else if (scrollRow != null) {
                // The preserved offset is only reapplied if the re-render reset the scroll to the
                // top.
                scrollRow.takeIf { binding.scroll.scrollY == 0 }?.let {
                    binding.scroll.scrollTo(0, it)
                }
            } else {
                binding.scroll.scrollTo(0, scrollPositions[0])
            }
        }
    }

    /**
     * Direct children of the two event containers, in display order.
     */
    private fun dayEventViews(): List<View> = listOf(binding.highlights, binding.others).flatMap { parent -> List(parent.childCount, parent::getChildAt) }

    /**
     * Top of a view in the scroll content's coordinates, found by mapping its drawing rect into
     * `content`.
     */
    private fun dayViewTop(view: View): Int = Rect().run { view.getDrawingRect(this); binding.content.offsetDescendantRectToMyCoords(view, this); top }

    // Scrolls back to the anchored event, else to the given scroll position, else to the saved one.
    private fun scrollToDayAnchor(targetDate: LocalDate, fallbackOffset: Int, anchorId: String?, savedScroll: Int?) {
        if (all || date != targetDate) return
        binding.scroll.scrollTo(0, dayEventViews().firstOrNull { it.tag == anchorId }?.let(::dayViewTop)?.let { (it - fallbackOffset).coerceAtLeast(0) }
            ?: savedScroll ?: scrollPositions[0])
    }

    /**
     * Records which event is at the top of the day scroll. Above the highlight card there is no
     * anchor; otherwise the first shown event whose bottom is below the scroll y is used. Example:
     * y 500, event top 450 height 120, so bottom 570 > 500 and offset is 450 - 500 = -50.
     */
    private fun captureDayAnchor() {
        val y = binding.scroll.scrollY
        if (y < dayViewTop(binding.highlightCard)) dayAnchorId = null else dayEventViews().firstOrNull { it.isShown && dayViewTop(it) + it.height > y }.let {
            dayAnchorId = it?.tag as? String
            if (it != null) dayAnchorOffset = dayViewTop(it) - y
        }
    }

    /**
     * Shows either the pending-card count or, for a few seconds after the tracker reports a
     * changed summary for this scope and date, the "updated" text; the count wins when both apply.
     */
    private fun renderSummaryProgress(day: Mr20DayUi?, scope: Mr20DayCache.Scope, summaryPendingCount: Int?) {
        val summary = day?.takeIf { live && it.showSummary }?.let { it.summaryTitle.orEmpty() to it.summaryBody.orEmpty() }
        val summaryScope = scope to date
        if (live && summaryUpdates.observe(summaryScope, summary)) {
            summaryUpdatedFor = summaryScope
            binding.summaryProgress.removeCallbacks(hideSummaryUpdated)
            binding.summaryProgress.postDelayed(hideSummaryUpdated, SUMMARY_UPDATED_VISIBLE_MS)
        }
        binding.summaryProgress.text = when {
            summaryPendingCount != null -> AppLocaleResolver.quantityString(context, R.plurals.mr20_day_summary_pending_cards, summaryPendingCount, summaryPendingCount)
            summaryUpdatedFor == summaryScope && summary != null -> context.getString(R.string.mr20_day_summary_updated)
            else -> ""
        }
        binding.summaryProgress.visibility = if (binding.summaryProgress.text.isNotBlank()) View.VISIBLE else View.GONE
    }

    /**
     * Lists summary source recordings in a bottom sheet; each row binds like a card, hides its
     * cloud action, and closes the sheet before opening the recording.
     */
    private fun showSummarySources(records: List<Mr20RecordUi>) {
        dialog?.dismiss()
        val sheet = SheetMr20SummarySourcesBinding.inflate(inflater)
        dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet).apply {
            setContentView(sheet.root)
            sheet.close.setOnClickListener { dismiss() }
            records.forEach { record ->
                val row = HomeCardLayoutBinding.inflate(inflater, sheet.rows, false)
                bindRecord(row, record)
                row.localCloudAction.visibility = View.GONE
                row.root.setOnClickListener { dismiss(); open(record) }
                sheet.rows.addView(row.root)
                (row.root.layoutParams as LinearLayout.LayoutParams).bottomMargin = this@Mr20DayPreviewController.context.resources.getDimensionPixelSize(R.dimen.mr20_day_gap)
            }
        }.also(BottomSheetDialog::show)
    }

    /**
     * The toggle shows only for a readable summary that can expand; its label is assigned only
     * when it differs from the current text.
     */
    private fun updateSummaryDisclosure() {
        binding.summaryToggle.visibility = if (summaryReadable && summaryExpansion.canExpand(summaryHasBody)) View.VISIBLE else View.GONE
        context.getString(if (summaryExpansion.expanded) R.string.fig_speaker_insight_show_less else R.string.fig_speaker_insight_show_more).let { if (binding.summaryToggle.text.toString() != it) binding.summaryToggle.text = it }
        binding.summaryToggle.isSelected = summaryExpansion.expanded
    }

    private fun renderOthers(day: Mr20DayUi) {
        binding.othersHeader.visibility = if (all || day.others.isEmpty()) View.GONE else View.VISIBLE
        binding.others.visibility = if (all || !expanded) View.GONE else View.VISIBLE
        binding.otherCount.text = context.getString(if (expanded) R.string.mr20_day_collapse else R.string.mr20_day_expand, day.others.size)
        binding.others.removeAllViews()
        if (!all && expanded) day.others.forEach { addRecord(binding.others, it) }
    }

    /**
     * All mode stores the list state and the first visible item's key and top offset, but not
     * while a restore is pending, so an interim position does not replace the saved one; day mode
     * stores the scroll offset.
     */
    private fun saveScrollPosition() {
        if (all) {
            if (!restoreAllScroll) {
                allScrollState = recordingLayoutManager.onSaveInstanceState()
                val index = recordingLayoutManager.findFirstVisibleItemPosition()
                allAnchorKey = recordingAdapter.currentList.getOrNull(index)?.key
                allAnchorOffset = recordingLayoutManager.findViewByPosition(index)?.top ?: 0
            }
        } else scrollPositions[0] = binding.scroll.scrollY
    }

    /**
     * Submits the grouped list; once it is applied, restores the position in order: anchor key
     * found, else saved state only when no anchor key was stored, else the top. Example: an anchor
     * key removed by a filter sends the list to the top even if a saved state exists.
     */
    private fun renderRecords(records: List<Mr20RecordUi>, restoreScroll: Boolean) {
        if (restoreScroll) restoreAllScroll = true
        val visibleItems = Mr20RecordingListItem.build(records, query, today, ZoneId.systemDefault())
        recordingAdapter.submitList(visibleItems) {
            if (!all || !restoreAllScroll || visibleItems.isEmpty()) return@submitList
            val savedState = allScrollState
            val targetIndex = allAnchorKey?.let { key -> visibleItems.indexOfFirst { it.key == key }.takeIf { it >= 0 } }
            when {
                targetIndex != null -> recordingLayoutManager.scrollToPositionWithOffset(targetIndex, allAnchorOffset)
                savedState != null && allAnchorKey == null -> recordingLayoutManager.onRestoreInstanceState(savedState)
                else -> recordingLayoutManager.scrollToPositionWithOffset(0, 0)
            }
            restoreAllScroll = false
        }
        // Empty-list text: loading, then refresh failure, then no results.
        binding.allEmpty.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        binding.allEmpty.setText(
            when {
                live && loading -> R.string.mr20_day_loading
                live && refreshFailed -> R.string.mr20_day_refresh_failed
                else -> R.string.mr20_day_no_results
            },
        )
    }

    /**
     * A null language tag falls back to the app's current language tag; the name is shown in the
     * UI language.
     */
    private fun displayLanguage(tag: String?) =
        LanguageDisplayNames.name(tag ?: ApiClient.currentLanguageTag(), AppLocaleResolver.uiLanguage())

    /**
     * The same fields `reload` uses for the cache scope, read fresh.
     */
    private fun currentDisplayScope(): Mr20DayCache.Scope =
        Mr20DayCache.Scope(
            owner = AccountEpochGates.get(context).snapshot(),
            zone = ZoneId.systemDefault().id,
            language = ApiClient.currentLanguageTag(),
            target = ApiClient.BASE_URL,
            aiPolicy = AiNoteLanguageRepository.scope(context),
        )

    /**
     * Live only. Reports the day scope to the host, the precheck holds among all rows of that
     * scope (not only the visible ones), then refreshes action rows, action cards and the card
     * lookup from the visible rows.
     */
    private fun updateActionRows(rows: List<Mr20RecordUi>) {
        if (!live) return
        onLocalDayScopeChanged(if (all) null else date)
        val localDayRows = if (all) allRows() else day().records
        representedLocalHolds = localDayRows.mapNotNull { row -> row.localPrecheckReason()?.let { row.id to it } }.toMap()
        onRepresentedLocalHoldsChanged(representedLocalHolds.orEmpty())
        actionRows += rows.associateBy(Mr20RecordUi::id)
        actionCards.clear()
        actionCards += Mr20CardActions.cards(rows)
        actionCardById.clear()
        actionCardById += actionCards.filterIsInstance<HomeCardTask.Card>().mapNotNull { card ->
            (card.cardVo?.card_id ?: card.cardFileInfoEntity?.let { "local:${it.id}" })?.let { it to card }
        }
    }

    /**
     * Drops every cached timeline view and its scope; the next `renderTimeline` inflates from
     * scratch.
     */
    private fun clearTimeline() {
        binding.highlights.minimumHeight = 0
        binding.highlights.removeAllViews()
        timelineViews.clear()
        timelineScope = null
    }

    /**
     * Applies the key-event filter without a full render when the cached timeline still belongs to
     * the current scope and date; otherwise falls back to `render` keeping the offset.
     */
    private fun filterTimeline() {
        val scope = currentDisplayScope()
        if (timelineScope != (scope to date)) {
            render(restoreScroll = false, preserveDayOffset = true)
            return
        }
        val hidden = hiddenIds()
        val fullDay = day().let { it.copy(records = it.records.filterNot { record -> hidden.contains(record.id) }) }
        val y = binding.scroll.scrollY
        val targetDate = date
        val scrollLocation = IntArray(2).also(binding.scroll::getLocationOnScreen)
        val highlightsLocation = IntArray(2).also(binding.highlights::getLocationOnScreen)
        // While scrolled with the filter on, the highlights container keeps at least the height
        // from its top to the bottom of the viewport, so fewer rows do not pull the scroll
        // position back; the posted scroll then restores y if nothing changed meanwhile.
        binding.highlights.minimumHeight = if (!keyEventsOnly || y <= 0) 0
        else (scrollLocation[1] + binding.scroll.height - binding.scroll.paddingBottom - highlightsLocation[1]).coerceAtLeast(0)
        selectionViews.clear()
        updateActionRows(fullDay.timeline(keyEventsOnly))
        binding.filterKeyEvents.setChipIconVisible(!keyEventsOnly)
        renderTimeline(fullDay, scope, rebindVisibleRecords = false)
        binding.scroll.post { if (!all && date == targetDate && timelineScope == (scope to targetDate)) binding.scroll.scrollTo(0, y) }
    }

    /**
     * Builds the timeline from cached row views. Every key-event row gets a view; other rows keep
     * an existing view but hidden, so clearing the filter shows them again without inflating.
     * `rebindVisibleRecords` bumps the revision so visible rows bind again.
     */
    private fun renderTimeline(
        day: Mr20DayUi,
        scope: Mr20DayCache.Scope,
        rebindVisibleRecords: Boolean,
    ) {
        val currentScope = scope to date
        if (timelineScope != currentScope) {
            clearTimeline()
            timelineScope = currentScope
        }
        if (rebindVisibleRecords) {
            timelineRevision++
        }
        val orderedKeyEventIds = day.timeline(keyEventsOnly).asSequence()
            .map { it.id }
            .toHashSet()
        val orderedTimelineIds = day.records.asSequence().map { it.id }.toHashSet()
        // Removes children whose record left the day, iterating backwards so indexes stay valid
        // during removal.
        for (i in binding.highlights.childCount - 1 downTo 0) {
            if (binding.highlights.getChildAt(i).tag !in orderedTimelineIds) {
                binding.highlights.removeViewAt(i)
            }
        }
        timelineViews.keys.retainAll { it in orderedTimelineIds }
        var visibleIndex = 0
        // Rows are walked in full timeline order; `visibleIndex` counts every placed row, hidden
        // or not, so child order always matches the timeline.
        day.timeline(keyEventsOnly = false).forEach { recording ->
            val keyEvent = recording.id in orderedKeyEventIds
            if (!keyEvent &&
                !timelineViews.containsKey(recording.id)
            ) {
                return@forEach
            }
            val holder = timelineViews.getOrPut(recording.id) {
                createTimelineRecord(recording.id)
            }
            if (keyEvent) {
                // Binding is skipped when the row already holds the current revision; selection
                // handlers are attached on every pass.
                if (holder.revision != timelineRevision) {
                    bindRecord(holder.item, recording)
                    holder.label.visibility = if (recording.keyEvent) View.VISIBLE else View.GONE
                    holder.revision = timelineRevision
                }
                selectionViews += bindCardActions(holder.card, recording)
            }
            holder.root.visibility = if (keyEvent) View.VISIBLE else View.GONE
            // A row is moved only when it is not already at its index, to avoid detaching views
            // that are in place.
            if (binding.highlights.getChildAt(visibleIndex) != holder.root) {
                holder.root.parent?.let { (it as? ViewGroup)?.removeView(holder.root) }
                binding.highlights.addView(
                    holder.root,
                    visibleIndex,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
            }
            visibleIndex++
        }
    }

    /**
     * Builds a timeline row: a key-event label with a 12 dp star and a selectable card below it.
     * The root's tag is the record id, which anchor lookup and pruning rely on.
     */
    private fun createTimelineRecord(recordId: String): TimelineRecordView {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = recordId
        }
        val label = TextView(context).apply {
            setText(R.string.policy_key_event)
            textSize = 12F
            setTextColor(ContextCompat.getColor(context, R.color.mr20_day_accent))
            includeFontPadding = false
            val inset = resources.displayMetrics.density
            val mark = ContextCompat.getDrawable(context, R.drawable.ic_fig_star_filled)
                ?.mutate()?.apply { setTint(ContextCompat.getColor(context, R.color.mr20_day_accent)) }
            mark?.setBounds(0, 0, (12 * inset).toInt(), (12 * inset).toInt())
            setCompoundDrawablesRelative(mark, null, null, null)
            compoundDrawablePadding = (4 * inset).toInt()
            setPadding(0, 0, 0, (4 * inset).toInt())
        }
        val item = HomeCardLayoutBinding.inflate(inflater, root, false)
        val card = Mr20SelectableCard(item.root, recordingSwipeScope)
        card.root.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = context.resources.getDimensionPixelSize(R.dimen.mr20_day_gap) }
        root.addView(label)
        root.addView(card.swipeRow)
        return TimelineRecordView(root, label, item, card)
    }

    /**
     * Starts a day summary retry only when the cached summary allows it and has a fingerprint, the
     * account has an owner token, no retry is running and AI consent is accepted.
     */
    private fun retryDaySummary() {
        val summary = dayCache.get(date)?.summary ?: return
        if (summary.canRetry != true) return
        val dateFingerprint = summary.fingerprint ?: return
        val snapshot = AccountEpochGates.get(context).snapshot()
        val ownerFingerprint = snapshot.ownerFingerprint ?: return
        val ownerToken = AccountEpochGates.get(context).capture(ownerFingerprint) ?: return
        val currentJob = summaryRetryJob
        if (currentJob?.isActive == true) return
        if (!AiConsentGate.isAccepted()) return
        val requestDate = date
        val requestLanguage = ApiClient.currentLanguageTag()
        val requestLanguageScope = AiNoteLanguageRepository.scope(context)

        // True while the shown day, account and summary language still match this request.
        fun current(): Boolean =
            requestDate == date &&
                snapshot == AccountEpochGates.get(context).snapshot() &&
                requestLanguageScope == AiNoteLanguageRepository.scope(context)

        // The client request id is kept while the fingerprint stays the same, so repeated attempts
        // for one summary send the same id; a new fingerprint gets a new id.
        if (summaryRetryRequest?.first != dateFingerprint) {
            summaryRetryRequest = dateFingerprint to UUID.randomUUID().toString()
        }
        // Set just above when missing, so it is present here.
        val retryIdempotency = summaryRetryRequest!!.second
        summaryRetryJob = liveScope.launch {
            retryDaySummary(requestDate, requestLanguage, retryIdempotency, dateFingerprint, ownerToken, snapshot, requestLanguageScope)
        }
        // Redraws at once so the retry button reflects the running job.
        render(false)
    }

    private fun addEvent(parent: LinearLayout, row: Mr20RecordUi) {
        val item = ItemMr20EventBinding.inflate(inflater, parent, false)
        item.description.maxLines = if (item.root.resources.configuration.fontScale >= 1.5F) {
            Int.MAX_VALUE
        } else {
            2
        }
        item.time.text = row.recordedAt.format(clockFormat)
        item.title.text = DeviceRecordingTitlePolicy.displayTitle(row.title)
        row.sourceCard?.let { RecordingTitleProjection.bind(item.title, it) }
        item.description.text = DeviceRecordingTitlePolicy.displayDigest(row.description)
        RecordingTitleProjection.bindPreview(item.description, row.sourceCard)
        item.description.visibility = if (item.description.text.isNullOrBlank()) View.GONE else View.VISIBLE
        item.duration.text = duration(context, row)
        item.duration.visibility = if (row.durationMs == null) View.GONE else View.VISIBLE
        bindRowRecordingMode(item.root, row)
        parent.addView(withCardActions(item.root, row).also { it.tag = row.id })
    }

    private fun addRecord(parent: LinearLayout, row: Mr20RecordUi) {
        val item = HomeCardLayoutBinding.inflate(inflater, parent, false)
        bindRecord(item, row)
        val view = withCardActions(item.root, row)
        view.tag = row.id
        parent.addView(view)
        (view.layoutParams as LinearLayout.LayoutParams).bottomMargin =
            context.resources.getDimensionPixelSize(R.dimen.mr20_day_gap)
    }

    /**
     * Binds a record into a home card. The cloud action is reset, then hidden for holds, or turned
     * into a retry for failed cloud cards that are not quota-exhausted.
     */
    internal fun bindRecord(item: HomeCardLayoutBinding, row: Mr20RecordUi) {
        val holdReason = row.localPrecheckReason()
        item.localCloudAction.tag = null
        LocalRecordingCloudAction.bind(item.localCloudAction, row.sourceFile)
        val localHold = row.sourceFile?.takeIf { it.isLocalOnly && RecordingPrecheckPolicy.isHold(it.failureReason) } != null
        if (holdReason != null || localHold) {
            item.localCloudAction.visibility = View.GONE
            item.localCloudAction.setOnClickListener(null)
        } else if (row.sourceCard != null && row.status == Mr20RecordStatus.FAILED && !row.quotaExhausted) {
            item.localCloudAction.visibility = View.VISIBLE
            item.localCloudAction.setImageResource(R.drawable.ic_recording_cloud_upload)
            item.localCloudAction.contentDescription = item.localCloudAction.context.getString(R.string.retry)
            item.localCloudAction.setOnClickListener {
                if (!selection.selectionMode) {
                    actionCardById[row.id]?.let { card -> onRetryRecording?.invoke(card) }
                }
            }
        }
        // Network state is read once per bind; the labels are not updated when it changes later.
        val networkOnline = NetworkManager.getInstance(context).apiNetworkAvailable.value
        // A source file in status 2 shows its details unclipped.
        val fullDetails = row.sourceFile?.status == 2
        item.leftImg.setImageResource(R.mipmap.box_audio_card_icon)
        // Title precedence: quota exhaustion, then the local file's title or its status label,
        // then the row title; blanks fall back to the generic recording title.
        item.cardTitle.text =
            when {
                row.quotaExhausted -> context.getString(R.string.quota_transcription_exhausted_title)
                row.sourceFile != null ->
                    row.sourceFile.title
                        ?.takeIf { it.isNotBlank() }
                        ?: HomeOrphanBoxCardRule
                            .statusLabel(row.sourceFile, networkOnline)
                            ?.let(context::getString)
                        ?: context.getString(R.string.fig_recording_title)
                else ->
                    DeviceRecordingTitlePolicy.displayTitle(row.title).ifBlank {
                        context.getString(R.string.fig_recording_title)
                    }
            }
        // Title projection applies only to cloud rows without a local file and without quota
        // exhaustion.
        RecordingTitleProjection.bind(
            item.cardTitle,
            row.sourceCard.takeIf { !row.quotaExhausted && row.sourceFile == null },
        )
        // Details precedence: quota exhaustion, precheck hold (short recording or no speech),
        // phone hold, permanent session failure, local-file detail, digest for done rows, else the
        // status text.
        item.cardDetails.text =
            when {
                row.quotaExhausted -> QuotaResetDate.transcriptionExhausted(context)
                holdReason != null ->
                    context.getString(
                        if (holdReason == "LOCAL_SHORT_RECORDING_HELD") {
                            R.string.recording_precheck_short
                        } else {
                            R.string.recording_precheck_no_speech
                        },
                    )
                row.localPhoneHold != null -> context.getString(R.string.device_import_saved_on_phone)
                row.sourceCard?.payload?.temp?.let { HomeAudioTranscriptionStatus.isPermanentSessionFailure(it.meetingTaskStatus, it.meetingTaskStatusText) } == true ->
                    context.getString(Mr20SessionFailureText.resource(row.sourceCard?.payload?.temp?.meetingTaskStatusText))

                row.sourceFile != null -> {
                    val scopeKey = BoxUploadFailureCountStore.scopeKey(row.sourceFile, row.sourceFile.ownerFingerprint)
                    HomeOrphanBoxCardRule
                        .detailLabel(
                            row.sourceFile,
                            BoxUploadFailureCountStore.failureKind(context, scopeKey),
                            BoxUploadFailureCountStore.isTerminal(context, scopeKey),
                            networkOnline,
                        )?.let(context::getString)
                        .orEmpty()
                }
                row.status == Mr20RecordStatus.DONE -> DeviceRecordingTitlePolicy.displayDigest(row.description)
                else -> context.getString(Companion.statusText(row.status))
            }
        item.cardDetails.clearProcessingStage()
        // The processing stage only applies to plain cloud rows: no local file, no hold and no
        // quota exhaustion.
        if (
            row.status == Mr20RecordStatus.PROCESSING &&
            row.sourceCard != null &&
            row.sourceFile == null &&
            row.localPhoneHold == null &&
            holdReason == null &&
            !row.quotaExhausted
        ) {
            HomeProcessingStage.forCard(row.sourceCard)?.let(item.cardDetails::bindProcessingStage)
        }
        RecordingTitleProjection.bindPreview(item.cardDetails, row.sourceCard.takeIf { holdReason == null })
        // Quota text and source files with status 2 show unclipped; all other details stop at two
        // ellipsized lines.
        item.cardDetails.maxLines = if (row.quotaExhausted || fullDetails) Int.MAX_VALUE else 2
        item.cardDetails.ellipsize = if (row.quotaExhausted || fullDetails) null else TextUtils.TruncateAt.END
        item.cardDetails.isVisible = !item.cardDetails.text.isNullOrBlank()
        val zoneId = ZoneId.systemDefault()
        val now = Instant.now()
        // Cloud cards and local files use their own epoch rules; other rows use the recorded time
        // only when it is known.
        val displayedAt =
            when {
                row.sourceCard != null -> homeCloudRecordingEpoch(row.sourceCard, now, zoneId)?.let { Instant.ofEpochMilli(it).atZone(zoneId) }
                row.sourceFile != null -> homeLocalRecordingEpoch(row.sourceFile, now, zoneId)?.let { Instant.ofEpochMilli(it).atZone(zoneId) }
                else -> row.recordedAt.takeIf { row.timeKnown }?.atZone(zoneId)
            }
        item.cardTime.text = displayedAt?.let { formatHomeRecordingDate(context, it) }
        item.cardTime.isVisible = displayedAt != null && row.localPhoneHold == null
        // For phone holds the time text becomes the title and the corner action turns into local
        // delete, hidden during selection.
        row.localPhoneHold?.let { hold ->
            if (displayedAt != null) item.cardTitle.text = item.cardTime.text
            item.localCloudAction.isGone = selection.selectionMode
            item.localCloudAction.setImageResource(R.drawable.ic_fig_note_menu_delete)
            item.localCloudAction.contentDescription =
                item.localCloudAction.context.getString(R.string.recording_quick_delete_local)
            item.localCloudAction.setOnClickListener {
                if (!selection.selectionMode) {
                    onDeletePhoneHold(hold.sessionId)
                }
            }
        }
        item.cardDurationGroup.isVisible = row.durationMs != null
        item.cardDuration.text = Companion.duration(context, row)
        bindRowRecordingMode(item.root, row)
        bindRecordingSource(item.root, row.homeRecordingSource)
    }

    /**
     * Phone holds count as the app source; otherwise the card's wire value, then the file's device
     * type.
     */
    private val Mr20RecordUi.homeRecordingSource: RecordingSource?
        get() =
            takeIf { it.localPhoneHold != null }
                ?.run { RecordingSource.APP }
                ?: RecordingSource.fromWire(sourceCard?.recordingSource)
                ?: RecordingSource.fromDeviceType(sourceFile?.sourceDeviceType)

    /**
     * The recording mode is only shown for band recordings; other sources clear it.
     */
    private fun bindRowRecordingMode(
        view: View,
        row: Mr20RecordUi,
    ) {
        val mode = row.mode.takeIf { row.homeRecordingSource == RecordingSource.BAND }
        val presentation =
            when (mode) {
                Mr20RecordingMode.SMART -> RecordingModePresentation.SMART
                Mr20RecordingMode.MANUAL -> RecordingModePresentation.MANUAL
                null -> null
            }
        bindRecordingMode(view, presentation)
    }

    private fun withCardActions(
        view: View,
        row: Mr20RecordUi,
    ): View {
        val container = Mr20SelectableCard(view, recordingSwipeScope)
        selectionViews += bindCardActions(container, row)
        return container.swipeRow
    }

    /**
     * Resolves what a row acts on in live mode: a cloud card allowed to open the actions menu
     * wins; otherwise a local file without a cloud card that may be managed locally.
     */
    private fun target(row: Mr20RecordUi): RowTarget? {
        if (!live) return null
        val card = actionCardById[row.id]?.takeIf { HomeCardActionEligibility.canOpenActionsMenu(it) }
        if (card != null) return RowTarget.Cloud(card)
        return row.sourceFile
            ?.takeIf { row.sourceCard == null && HomeCardActionEligibility.canManageLocalRecording(it) }
            ?.let { RowTarget.Local(it) }
    }

    /**
     * Hides the row as soon as the delete is confirmed and brings it back, with `restore`, if the
     * delete does not succeed.
     */
    private fun deleteLocal(
        row: Mr20RecordUi,
        file: CardFileInfoEntity,
        restore: () -> Unit,
    ) {
        localActions.confirmDelete(
            file,
            {
                localDeleting += row.id
                render(restoreScroll = false, preserveDayOffset = true)
            },
        ) { deleted ->
            // The row is brought back when the delete did not go through.
            if (!deleted) {
                localDeleting -= row.id
                restore()
                render(restoreScroll = false, preserveDayOffset = true)
            }
        }
    }

    /**
     * Maps a server day for the current AI-language policy, the local-pending flag and cached
     * cards, then builds the status line in order: received, processing, local pending, last
     * received time, sync blocking, and loaded or truncated event counts.
     */
    internal fun applyDay(data: RecordingDay) {
        val aiLanguage = AiNoteLanguageRepository.cached(context)
        liveDay = Mr20DayRepository.map(data.forAiPolicy(aiLanguage), localPending, dayCache.cards(LocalDate.parse(data.date)))
        summaryKind = data.summary.kind
        summaryIdentity = data.summary
        receivedStatus = buildList {
            if (data.counts.received > 0) add(context.getString(R.string.mr20_day_received_only, data.counts.received))
            if (data.counts.processing > 0) add(context.getString(R.string.mr20_day_processing_only, data.counts.processing))
            if (localPending) add(context.getString(R.string.mr20_day_local_pending))
            if (data.counts.received > 0) {
                // A time that fails to parse is left out instead of failing the line.
                data.lastReceivedAt?.let { raw -> runCatching { Instant.parse(raw).atZone(ZoneId.of(data.timeZone)).format(clockFormat) }.getOrNull()?.let { add(context.getString(R.string.mr20_day_received_until, it).trimStart(*charArrayOf())) } }
            }
            if (data.sync?.blocking == true && data.counts.received == 0) add(context.getString(R.string.mr20_day_sync_blocking))
            if (data.eventsPage != null) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_events_loaded, data.otherTotal, dayPages?.loadedEvents ?: data.otherEvents.size, data.otherTotal))
            else if (data.eventsTruncated) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_truncated, data.otherTotal, data.otherTotal).trimStart(*charArrayOf()))
        }.joinToString(" · ")
    }

    /**
     * Wires click, long-press, swipe and selection visuals for one row and returns its refresh
     * callback. A fresh token is stored on the view so menus or swipes from a binding the view has
     * since dropped do nothing.
     */
    private fun bindCardActions(container: Mr20SelectableCard, row: Mr20RecordUi): () -> Unit {
        val content = container.content
        val menuBinding = Any()
        container.content.setTag(R.id.tag_local_recording_menu_binding, menuBinding)
        val indicator = container.indicator
        val card = actionCardById[row.id]
        // Menu and swipe actions only run while the row still carries the binding that offered them.
        fun menuBindingCurrent() = live && !selection.selectionMode && content.isShown && content.isAttachedToWindow && content.getTag(R.id.tag_local_recording_menu_binding) === menuBinding
        fun refresh() {
            // Swipe-to-delete only reveals for rows with a target or a phone hold; phone holds go
            // to the host, cloud cards go to the host with the shown title, local files go through
            // the confirm flow.
            container.swipeRow.bind(canReveal = { menuBindingCurrent() && (target(row) != null || row.localPhoneHold != null) }, requestDelete = {
                val phoneHold = row.localPhoneHold
                when {
                    phoneHold != null -> onDeletePhoneHold(phoneHold.sessionId)
                    else -> when (val item = target(row)) {
                        is RowTarget.Cloud -> onSwipeDeleteCloud(item.card, (content.findViewById<TextView?>(R.id.card_title) ?: content.findViewById<TextView?>(R.id.title))?.text?.toString().orEmpty())
                        is RowTarget.Local -> deleteLocal(row, item.file) {}
                        null -> Unit
                    }
                }
            }, offersAccessibilityAction = !selection.selectionMode && (target(row) != null || row.localPhoneHold != null)) { content.performLongClick() }
            val selectable = card?.let(selection::isSelectable) == true
            val selected = card != null && selectable && selection.selectedIds().contains(selection.selectionKey(card))
            indicator.isVisible = selection.selectionMode && selectable
            // In selection mode a visible corner action is hidden and tagged; after selection only
            // tagged actions are shown again.
            content.findViewById<View>(R.id.local_cloud_action)?.let { action ->
                if (selection.selectionMode) { if (action.isVisible) { action.tag = HIDDEN_FOR_SELECTION; action.isGone = true } }
                else if (action.tag === HIDDEN_FOR_SELECTION) { action.tag = null; action.isVisible = true }
            }
            indicator.setImageResource(if (selected) R.drawable.ic_fig_home_select_checked else R.drawable.ic_fig_home_select_unchecked)
            content.alpha = if (selection.selectionMode && !selectable) .4f else 1f
            content.isSelected = selection.selectionMode && selected
            if (content.isSelected) content.setBackgroundResource(R.drawable.bg_home_card_item_selected) else content.background = container.originalBackground
        }

        // In selection mode a tap toggles the card when it is selectable; otherwise it opens the
        // record.
        content.setOnClickListener { if (selection.selectionMode) card?.takeIf(selection::isSelectable)?.let(selection::selectionKey)?.let(selection::toggleSelection) else open(row) }
        // Returns false (no handling) in preview, in selection mode and for rows with no target;
        // phone holds defer to the host's result.
        content.setOnLongClickListener {
            if (!live || selection.selectionMode) return@setOnLongClickListener false
            row.localPhoneHold?.let { return@setOnLongClickListener onSelectPhoneHold(it.sessionId) }
            when (val item = target(row)) {
                is RowTarget.Cloud -> onCardLongClick(item.card)
                is RowTarget.Local -> {
                    val menuAnchor = content.findViewById<View?>(R.id.local_cloud_action)
                        ?.takeIf { it.isVisible && it.isEnabled }
                    localActions.showMenu(
                        row = item.file,
                        onOpen = { if (menuBindingCurrent()) open(row) },
                        onUpload = menuAnchor?.let { anchor -> { if (menuBindingCurrent() && anchor.isShown && anchor.isEnabled) anchor.performClick() } },
                        onSelectMultiple = onSelectLocalRecording?.takeIf { selection.canSelectLocalRecording(item.file.id) }?.let { select -> { if (menuBindingCurrent()) select(item.file.id) } },
                        onDelete = { deleteLocal(row, item.file) {} },
                    )
                }
                null -> return@setOnLongClickListener false
            }
            true
        }
        refresh()
        return ::refresh
    }

    /**
     * Opens a record by the first route that applies: phone-hold playback, local-only file opened
     * from home, pre-transcription player, held-recording handler, local audio player, then
     * recording detail. Preview opens the preview detail screen.
     */
    private fun open(row: Mr20RecordUi) {
        if (live) {
            localRecordingOpenJob?.cancel()
            row.localPhoneHold?.let { onPlayPhoneHold(it.sessionId); return }
            row.sourceFile?.takeIf { it.isLocalOnly && !it.hasDeletedCloudCard }?.let { file ->
                binding.root.findViewTreeLifecycleOwner()?.let {
                    localRecordingOpenJob = LocalRecordingCloudAction.openFromHome(context, it, file, row.sourceCard) { binding.root.isShown }
                    return
                }
            }
            PreTranscriptionPlayerRoute.intent(context, row.sourceCard?.card_id, row.sourceCard, row.sourceFile)?.let { context.startActivity(it); return }
            if (row.localPrecheckReason() != null) onLocalHeldRecording?.invoke(row.id)?.let { return }
            row.sourceFile?.let { AudioPlayV3Activity.newInstance(context, it)?.let { intent -> context.startActivity(intent); return } }
            context.startActivity(RecordingDetailV3Activity.newInstance(context = context, cardId = row.id, sourceCard = row.sourceCard))
        } else {
            context.startActivity(Intent(context, Mr20PreviewDetailActivity::class.java)
                .putExtra("record_id", row.id).putExtra("today", today.toString())
                .putExtra("date", date.toString()).putExtra("scenario", scenario))
        }
    }

    /**
     * Precheck reason from the phone hold, else from the cloud card's task status.
     */
    private fun Mr20RecordUi.localPrecheckReason(): String? =
        localPhoneHold?.reason ?: sourceCard?.payload?.temp?.let {
            HomeAudioTranscriptionStatus.localPrecheckReason(it.meetingTaskStatus, it.meetingTaskStatusText)
        }

    /**
     * Joins notices for AI failures, no-content recordings, upload gaps and unknown sync batches
     * with " · "; empty when no day is cached.
     */
    private fun coverageNotice(data: RecordingDay?): String {
        if (data == null) return ""
        return buildList {
            if (data.counts.failed > 0) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_ai_failed, data.counts.failed, data.counts.failed))
            if (data.counts.noContent > 0) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_no_content_count, data.counts.noContent, data.counts.noContent))
            if ((data.sync?.uploadFailed ?: 0) > 0) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_upload_gap, data.sync!!.uploadFailed, data.sync!!.uploadFailed))
            if (!data.sync?.unknownBatchIds.isNullOrEmpty()) add(context.getString(R.string.mr20_day_coverage_unknown))
        }.joinToString(" · ")
    }

    /**
     * True only while a response for `scope` still matches the current generation, day-mode date,
     * account, endpoint, zone, language and AI-language scope.
     */
    internal fun current(scope: Mr20DayPages.Scope, generation: Int): Boolean {
        if (generation != requestGeneration || all || date != scope.date) return false
        val currentOwner = AccountEpochGates.get(context).snapshot()
        return scope.owner == currentOwner &&
                scope.target == ApiClient.BASE_URL &&
                scope.zone == ZoneId.systemDefault().id &&
                scope.language == ApiClient.currentLanguageTag() &&
                scope.aiPolicy == AiNoteLanguageRepository.scope(context)
    }

    /**
     * Probes on the IO dispatcher whether sync batches for the day need recovery; a stale request
     * returns false before and after the probe, and only a current result is stored.
     */
    internal suspend fun recoveryPending(
        scope: Mr20DayPages.Scope,
        generation: Int,
    ): Boolean {
        if (!current(scope, generation)) return false
        val pending = try {
            withContext(Dispatchers.IO) {
                Mr20SyncBatches.needsRecovery(context, scope.date, ZoneId.of(scope.zone))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed probe counts as pending recovery.
            true
        }
        if (!current(scope, generation)) return false
        metadataRecoveryPending = pending
        return pending
    }

    /**
     * Loads the next page of events or state cards for the day. Guards: pages loaded, day view, no
     * selection, not already loading, and the cursor has more or failed.
     */
    private fun loadMore(stateCards: Boolean) {
        val pages = dayPages ?: return
        if (all || selection.selectionMode || loading) return
        val cursor = if (stateCards) pages.states else pages.events
        if (!cursor.hasMore && !cursor.error) return
        saveScrollPosition()
        loadJob?.cancel()
        // A new generation invalidates the previous request before the owner token is captured.
        val generation = requestGeneration + 1
        requestGeneration = generation
        val epochGate = AccountEpochGates.get(context)
        val owner = epochGate.capture(pages.scope.owner.ownerFingerprint ?: return) ?: return
        if (!current(pages.scope, generation)) return
        loading = true
        pendingDataRefresh = false
        render(restoreScroll = false)
        loadJob = liveScope.launch {
            // The completion handler replays a deferred data change when this is still the latest
            // request.
            loadMoreDayPages(this@Mr20DayPreviewController, stateCards, pages, cursor, owner, generation)
        }.also { launched ->
            launched.invokeOnCompletion {
                // Replay a data change that arrived while this request was running.
                if (generation == requestGeneration && pendingDataRefresh) {
                    onRecordingDataChanged()
                }
            }
        }
    }

    /**
     * Loads the earliest selectable date. Inactive or all mode drops the boundary; an already
     * loaded boundary is kept unless `force`. The ticket lets a newer load supersede this one.
     */
    private fun refreshEarliestDate(force: Boolean = false) {
        if (!live) return
        if (!homeActive || all) {
            earliestJob?.cancel()
            earliestState.invalidate()
            return
        }
        if (!force && earliestState.isLoaded(earliestScope)) return
        earliestJob?.cancel()
        val ticket = earliestState.begin(earliestScope)
        // Keep the previous-day button usable while the earliest date reloads.
        binding.previous.isEnabled = true
        binding.previous.alpha = 1f
        (dialog as? Mr20CalendarDialog)?.refreshBoundary()
        val zone = ZoneId.systemDefault()
        earliestJob = liveScope.launch {
            refreshEarliestDate(zone, ticket)
        }
    }

    /**
     * Manual refresh: saves scroll, forces the boundary and reloads resetting state cards; ignored
     * in preview and selection mode.
     */
    fun requestRefresh() {
        if (!live || selection.selectionMode) return
        saveScrollPosition()
        refreshEarliestDate(force = true)
        reload(resetStateCards = true)
    }

    /**
     * Starts a live load for the current date or list. It syncs the source, bumps the generation,
     * cancels the previous job, decides whether the shown day can stay, migrates the cache scope,
     * applies any cached day, renders, re-reads local files, and launches the reload.
     */
    internal fun reload(restoreScroll: Boolean = true, resetStateCards: Boolean = false) {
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
            // The shown day stays only for the same date, owner, endpoint and zone.
            lastDisplayDate == date &&
                    lastDisplayScope?.owner == owner &&
                    lastDisplayScope?.target == ApiClient.BASE_URL &&
                    lastDisplayScope?.zone == zone.id
        }
        // A different language or AI-language scope counts as a filter change even when the day is
        // kept.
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
        // A migrated scope empties the list, pages, local recordings and action rows together, and
        // marks local data pending again.
        if (migrated) {
            liveRows = emptyList()
            dayPages = null
            localRecordings = Mr20LocalRecordings()
            actionRows.clear()
            localPending = true
        }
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
        // Null when the account has no owner fingerprint.
        val ownerGate = owner.ownerFingerprint?.let { AccountEpochGates.get(context).capture(it) }
        val requestAll = all
        val requestQuery = query
        loading = true
        // A kept day keeps its failure flag; otherwise it is cleared for the new attempt.
        if (requestAll || restoredDay == null || filterChanged) refreshFailed = false
        liveDay = restoredDay?.duringRefresh(filterChanged)
        if (restoredDay == null || filterChanged) {
            receivedStatus = null
            summaryKind = null
        }
        // A cached day is applied before the network request so content appears immediately.
        dayCache.get(date)?.let { cached ->
            applyDay(cached)
            Log.d("Mr20Day", "显示日视图缓存 date=$date received=${cached.counts.received}")
        }
        render(restoreScroll)
        refreshLocalRecordings()
        loadJob = liveScope.launch {
            Mr20DayPreviewControllerReload(
                date,
                zone,
                language,
                requestQuery,
                requestAll,
                resetStateCards,
                requestScope,
                ownerGate,
                generation,
                owner,
                this@Mr20DayPreviewController,
            ).run()
        }.also { launched ->
            launched.invokeOnCompletion {
                // Replay a data change that arrived while this request was running.
                if (generation == requestGeneration && pendingDataRefresh) {
                    onRecordingDataChanged()
                }
            }
        }
    }

    /** 延迟执行当天主列表补刷新。 */
    private suspend fun applyActionChangesReload(
        generation: Int,
        owner: AccountEpochGate.Snapshot,
        language: String,
        zone: ZoneId,
    ) {
        // Waits 4 seconds, then reloads only if generation, account, language and zone are all
        // unchanged.
        delay(4_000)
        if (
            generation == requestGeneration &&
            owner == AccountEpochGates.get(context).snapshot() &&
            language == ApiClient.currentLanguageTag() &&
            zone == ZoneId.systemDefault()
        ) {
            reload(false)
        }
    }

    /**
     * 读本地录音缓存；由调用方切到 IO 线程。
     */
    private suspend fun localRecordingsIn(zone: ZoneId): Mr20LocalRecordings =
        Mr20DayRepository.local(context, zone)

    /**
     * 按系统默认时区读本地录音缓存；由调用方切到 IO 线程。
     */
    private suspend fun localRecordingsNow(): Mr20LocalRecordings =
        Mr20DayRepository.local(context, ZoneId.systemDefault())

    /**
     * 刷新前读取请求日期的 pending 标记。
     */
    internal suspend fun pendingBeforeRefresh(
        requestedDate: LocalDate,
        zone: ZoneId,
    ): Boolean = Mr20DayRepository.hasPending(context, requestedDate, zone)

    /** 刷新最早可选日期边界；当前日期早于边界时跳到边界日期。 */
    @MainThread
    private suspend fun refreshEarliestDate(
        zone: ZoneId,
        ticket: Mr20EarliestDate.State.Ticket<Pair<AccountEpochGate.Snapshot, ZoneId>>,
    ) {
        // Combines the local and remote earliest dates, capped at today, and publishes them under
        // the ticket; a stale ticket publishes nothing. A current date earlier than the new
        // boundary jumps to it, otherwise the view redraws.
        try {
            val recordings = withContext(Dispatchers.IO) { localRecordingsIn(zone) }
            val remote = Mr20DayRepository.earliestDate(zone)
            val earliest = earliestState.publish(
                ticket,
                recordings.earliestDate(remote)?.coerceAtMost(today),
                earliestScope,
            )
            if (!earliest) return
            (dialog as? Mr20CalendarDialog)?.refreshBoundary()
            earliestDate?.takeIf { date < it }?.let(::changeDate) ?: render(false)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // 边界读取失败时保持现有边界。
        }
    }

    /** 在 IO 线程读取本地录音快照；请求或账号已变化时丢弃结果，读取失败只记录日志。 */
    @MainThread
    private suspend fun refreshLocalRecordings(
        generation: Int,
        owner: AccountEpochGate.Snapshot,
    ) {
        // Applies a local snapshot only if generation and account still match; local deletes no
        // longer listed are dropped from the hidden set before redrawing.
        try {
            val recordings = withContext(Dispatchers.IO) { localRecordingsNow() }
            if (generation != requestGeneration || owner != AccountEpochGates.get(context).snapshot()) return
            localRecordings = recordings
            localOwner = owner
            localDeleting.retainAll(recordings.merge(emptyList()).mapTo(HashSet()) { it.id })
            render(false)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (unexpected: Exception) {
            Log.w("Mr20Day", "读取本地录音失败 exception=${unexpected.javaClass.simpleName}")
        }
    }

    /**
     * Live mode asks the repository for dates with events; preview marks month cells whose
     * scenario day has records. A changed account closes the calendar; errors show a month load
     * failure.
     */
    private suspend fun showCalendarEvents(
      month: YearMonth,
      zone: ZoneId,
      owner: AccountEpochGate.Snapshot,
      calendar: Mr20CalendarDialog,
    ) {
      try {
        val dates =
          if (live) Mr20DayRepository.eventDates(month, zone)
          else Mr20CalendarMonth.cells(month).filterNotNull().filter {
            Mr20PreviewData.day(it, today, scenario).records.isNotEmpty()
          }.toSet()
        if (owner != AccountEpochGates.get(context).snapshot()) {
          calendar.dismiss()
          return
        }
        calendar.showEvents(month, dates)
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        calendar.showLoadFailure(month)
      }
    }

    /**
     * Sends the summary retry with the client request id and source fingerprint. The response must
     * match date, zone and language; a mismatch throws and counts as a failed refresh. On success
     * the summary is cached, applied and a full refresh follows; `finish` always runs.
     */
    private suspend fun retryDaySummary(
      requestedDate: LocalDate,
      language: String,
      id: String,
      fingerprint: String,
      token: AccountEpochToken,
      owner: AccountEpochGate.Snapshot,
      policy: String,
    ) {
      // The retry counts only while date, account and AI-language scope match the request.
      fun current(): Boolean = requestedDate == date && owner == AccountEpochGates.get(context).snapshot() &&
        policy == AiNoteLanguageRepository.scope(context)

      // Clears the job and redraws only when the request is still current.
      fun finish() {
        if (current()) {
          summaryRetryJob = null
          render(false)
        }
      }

      try {
        val response = ApiClient.apiService.retryRecordingDay(
          date = requestedDate.toString(),
          timeZone = ZoneId.systemDefault().id,
          language = language,
          recordingSource = 3,
          body = mapOf(
            "client_request_id" to id,
            "source_fingerprint" to fingerprint,
          ),
          accountEpoch = token,
          authorization = MutationAuthorization { current() && AiConsentGate.isAccepted() },
        ).await()
        if (!current()) return
        val data = requireNotNull(response.data)
        check(
          response.success &&
            data.date == requestedDate.toString() &&
            data.timeZone == ZoneId.systemDefault().id &&
            data.language == language
        )
        dayCache.updateSummary(requestedDate, data.summary)
        dayPages = dayCache.pages(requestedDate)
        dayCache.get(requestedDate)?.let(::applyDay)
        summaryRetryRequest = null
        requestRefresh()
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        if (current()) {
          refreshFailed = true
        }
      } finally {
        finish()
      }
    }

    /** 把记录绑定到卡片布局。 */
    private class BindRecordFunction(
        private val controller: Mr20DayPreviewController,
    ) : (HomeCardLayoutBinding, Mr20RecordUi) -> Unit {
        /**
         * Forwards adapter binding to the controller's `bindRecord`.
         */
        override fun invoke(binding: HomeCardLayoutBinding, record: Mr20RecordUi) {
            controller.bindRecord(binding, record)
        }
    }

    /**
     * 时间轴行目标：区分云端本地文件
     */
    private sealed interface RowTarget {
        /**
         * A row backed by a cloud card with an actions menu.
         */
        data class Cloud(val card: HomeCardTask.Card) : RowTarget
        /**
         * A row backed by a local file with no cloud card.
         */
        data class Local(val file: CardFileInfoEntity) : RowTarget
    }

    /**
     * 复用的时间轴行视图
     */
    private class TimelineRecordView(
        val root: LinearLayout,
        val label: TextView,
        val item: HomeCardLayoutBinding,
        val card: Mr20SelectableCard,
        var revision: Int = -1,
    )
}
