package com.bravavio.aiows.android.home.mr20

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.view.SwipeRevealDeleteRow
import com.bravavio.aiows.android.databinding.ViewMr20DayBinding
import com.bravavio.aiows.android.home.actions.LocalRecordingActions
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.multiselect.HomeCardSelection
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

@Suppress("LongMethod", "LongParameterList", "TooManyFunctions")
class Mr20DayPreviewController(
    private val binding: ViewMr20DayBinding,
    savedState: Bundle?,
    private val filterEntry: ImageView,
    private val live: Boolean,
    private val onCardLongClick: (HomeCardTask.Card) -> Unit,
    private val onSelectionChanged: () -> Unit,
    private val onSelectLocalRecording: ((Long) -> Unit)?,
    private val pendingDeleteIds: () -> Set<String>,
    private val onListChanging: () -> Unit,
    private val sourceProvider: () -> CardFilterQuery.Source,
    private val onSourceChanged: (CardFilterQuery.Source) -> Unit,
    private val onFilterChanged: (CardFilterQuery) -> Unit,
    private val onLocalDayScopeChanged: (LocalDate) -> Unit,
    private val onRetryRecording: ((HomeCardTask.Card) -> Unit)?,
    private val onLocalHeldRecording: ((String) -> Unit)?,
    private val localPhoneHolds: (
        Set<String>,
        CardFilterQuery,
        LocalDate,
    ) -> List<HomeCardTask.Card>,
    private val onPlayPhoneHold: (String) -> Unit,
    private val onDeletePhoneHold: (String) -> Unit,
    private val onSelectPhoneHold: (String) -> Boolean,
    private val onRepresentedLocalHoldsChanged: (Map<String, String>) -> Unit,
    private val onSwipeDeleteCloud: (HomeCardTask.Card, String) -> Unit,
) {
    private var loadJob: Job? = null
    private val context = binding.root.context
    private val inflater = LayoutInflater.from(context)
    /**
     * SupervisorJob keeps one failed child job from cancelling the other jobs on this scope.
     * Dispatchers.Main.immediate runs the work at once when the caller is already on the main
     * thread.
     */
    private val liveScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val earliestState = Mr20EarliestDate.State<Pair<AccountEpochGate.Snapshot, ZoneId>>()
    private var localJob: Job? = null
    private var earliestJob: Job? = null
    private var localRecordingOpenJob: Job? = null
    private var localRecordings = Mr20LocalRecordings()
    private var localOwner = AccountEpochGates.get(context).snapshot()
    private val timelineViews = LinkedHashMap<String, TimelineRecordView>()
    private var liveRows: List<Mr20RecordUi> = emptyList()
    private var representedLocalHolds: Map<String, String> = emptyMap()
    private var localPending = true
    private val actionCards: MutableList<HomeCardTask> = mutableListOf()
    private val actionRows: MutableMap<String, Mr20RecordUi> = mutableMapOf()
    private val actionCardById: MutableMap<String, HomeCardTask.Card> = mutableMapOf()
    private val localActions by lazy { LocalRecordingActions(context, liveScope) }
    private val localDeleting = mutableSetOf<String>()
    private val selectionViews = mutableListOf<() -> Unit>()
    val selection = HomeCardSelection(
        actionCards,
        onSelectionChanged = {
            selectionViews.forEach { it() }
            recordingAdapter.selectionChanged()
            onSelectionChanged()
        },
    )
    private val clockFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Restoring needs the anchor day plus the saved today, date and follows-today flag. Each saved
     * value is null when its key is absent, so a missing bundle falls back to a fresh selection.
     */
    private var daySelection = Mr20DaySelection.restore(
        if (live) {
            LocalDate.now()
        } else {
            // When not live, the stored "mr20_today" becomes the anchor day, so a restored preview
            // keeps the day it was showing instead of jumping to the current date.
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
    private val dayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Date ticks and timezone changes are ignored while selection mode is on, so the list
            // under the current selection is never swapped out. A timezone change reloads even if
            // the calendar day did not move.
            if (!selection.selectionMode && (refreshCalendarDay() ||
                    intent?.action == Intent.ACTION_TIMEZONE_CHANGED)
            ) {
                reload(false)
            }
        }
    }
    private var all = savedState?.getBoolean("mr20_all") ?: false
    private var scenario = savedState?.getInt("mr20_scenario") ?: 0
    private var expanded = savedState?.getBoolean("mr20_others_expanded", true) ?: true
    private val summaryExpansion = Mr20SummaryExpansion()
    private val summaryUpdates = Mr20SummaryProgress.UpdateTracker()
    private var summaryHasBody = false
    private var summaryReadable = false
    private var summaryUpdatedFor: Any? = null
    private var summaryIdentity: Any? = null
    private var summaryKind: String? = null
    private var summaryRetryRequest: Pair<String, String>? = null
    private var summaryRetryJob: Job? = null
    /**
     * The note is hidden only if it still shows the "updated" text, so a newer progress message in
     * the same view stays visible.
     */
    private val hideSummaryUpdated = Runnable {
        summaryUpdatedFor = null
        if (binding.summaryProgress.text.toString() ==
            context.getString(R.string.mr20_day_summary_updated)
        ) {
            binding.summaryProgress.isVisible = false
        }
    }
    private val dayCache = Mr20DayCache()
    private var renderedDate: LocalDate? = null
    private var query = CardFilterQuery.DEFAULT
    private val scrollPositions = IntArray(2)
    private var allScrollState: Parcelable? = savedState?.getParcelable("mr20_all_scroll_state")
    private var allAnchorKey: String? = savedState?.getString("mr20_all_anchor_key")
    private var allAnchorOffset = savedState?.getInt("mr20_all_anchor_offset") ?: 0
    private val recordingLayoutManager by lazy { LinearLayoutManager(context) }
    private val recordingSwipeScope = SwipeRevealDeleteRow.Scope()
    private val recordingAdapter: Mr20RecordingListAdapter by lazy {
        Mr20RecordingListAdapter(RecordingAdapterHandler(this), recordingSwipeScope) { card, row ->
            bindCardActions(card, row)
        }
    }
    private var metadataRecoveryPending = false
    private var restoreAllScroll = false
    private var dayAnchorId: String? = null
    private var dayAnchorOffset = 0
    private lateinit var dayPages: Mr20DayPages
    private var dialog: Dialog? = null
    private var timelineRevision = 0
    private var timelineScope: Pair<Mr20DayCache.Scope, LocalDate>? = null

    init {
        binding.demoBanner.isVisible = !live
        binding.dayRefresh.isEnabled = live
        binding.dayRefresh.setColorSchemeResources(R.color.mr20_day_accent)
        binding.recordList.layoutManager = recordingLayoutManager
        // The list's own saved state is turned off because scroll position is kept in the saved
        // bundle (scroll state, anchor key and offset) and restored from there.
        binding.recordList.isSaveEnabled = false
        binding.recordList.adapter = recordingAdapter
        // With no item animator, rows are replaced directly when the list is rebound.
        binding.recordList.itemAnimator = null
        binding.eventsLoadMore.setOnClickListener { loadMore(false) }
        binding.statesLoadMore.setOnClickListener { loadMore(true) }
        binding.recordList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // A drag by the user cancels any pending restore of the "all" scroll position, so
                // a late restore cannot pull the list back from where the user moved it.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    restoreAllScroll = false
                    recordingSwipeScope.close()
                }
            }
        })
        binding.scroll.setOnScrollChangeListener { _, _, y, _, oldY ->
            if (y != oldY) recordingSwipeScope.close()
        }
        // Pull-to-refresh uses whichever container is showing: the recording list in "all" mode,
        // otherwise the day scroll view. Only at the top of that container does a pull start a
        // refresh.
        binding.dayRefresh.setOnChildScrollUpCallback { _, _ ->
            if (all) binding.recordList.canScrollVertically(-1) else binding.scroll.canScrollVertically(-1)
        }
        binding.dayRefresh.setOnRefreshListener { requestRefresh() }
        // Copying into the fixed two-slot array keeps its size. A saved array longer than two
        // would throw here.
        savedState?.getIntArray("mr20_scroll")?.copyInto(scrollPositions)
        savedState?.getStringArray("mr20_filter")?.let {
            // The saved filter is read by position: sort, order, time range, duration, transcribe
            // status. valueOf throws if a stored name no longer matches an enum constant.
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
        // Moving forward stops at today, so a day after today is never selected.
        binding.next.setOnClickListener { if (date < today) changeDate(date.plusDays(1)) }
        binding.calendar.setOnClickListener { showCalendar() }
        binding.date.setOnClickListener { showCalendar() }
        // Re-render when the collapsed summary preview starts or stops being ellipsized.
        binding.summaryTitle.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (summaryReadable && !summaryExpansion.expanded) {
                val layout = binding.summaryTitle.layout
                // A null layout, before the first layout pass, counts as not overflowing.
                val overflows = layout != null && (0 until layout.lineCount)
                    .any { line -> layout.getEllipsisCount(line) > 0 }
                if (summaryExpansion.previewOverflows != overflows) {
                    summaryExpansion.observePreviewOverflow(overflows)
                    // Rendering is posted, not run here, so the view is not re-laid-out from
                    // inside its own layout callback. The render runs only when the overflow state
                    // actually changes, which keeps it from looping.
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
        binding.demoBanner.setOnClickListener {
            dialog = AlertDialog.Builder(context)
                .setTitle(R.string.mr20_day_preview)
                .setSingleChoiceItems(R.array.mr20_day_scenarios, scenario) { di, which ->
                    if (which != scenario) {
                        // A new demo scenario resets view, loading and summary state. The request
                        // generation is bumped and the load is cancelled, so results that arrive
                        // later for the old scenario are thrown away.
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
        // Only live mode loads data. The demo preview renders straight from the scenario.
        if (live) reload() else render()
    }

    private var lastDisplayScope: Mr20DayCache.Scope? = null
    private var lastDisplayDate: LocalDate? = null
    internal var liveDay: Mr20DayUi? = null
    /**
     * Increased on every scenario switch, so a load that finishes can tell whether it is still
     * current.
     */
    internal var requestGeneration = 0
    internal var loading = false
    internal var refreshFailed = false
    private var pendingDataRefresh = false
    internal var receivedStatus: String? = null

    companion object {
        /**
         * How long, in milliseconds, the "summary updated" note stays visible before
         * hideSummaryUpdated clears it.
         */
        private const val SUMMARY_UPDATED_VISIBLE_MS = 3_000L
        private val HIDDEN_FOR_SELECTION = Any()
    }
}
