package com.bravavio.aiows.android.home.mr20

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bravavio.aiows.android.ainote.AiNoteLanguageRepository
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.network.bean.CloudSelectionScope
import com.bravavio.aiows.android.common.view.SwipeRevealDeleteRow
import com.bravavio.aiows.android.databinding.ViewMr20DayBinding
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.CardFilterSheet
import com.bravavio.aiows.android.home.multiselect.HomeCardSelection
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Mr20DayPreviewController(
    private val binding: ViewMr20DayBinding,
    private val filterEntry: ImageView,
    private val live: Boolean,
    private val onListChanging: () -> Unit,
    private val sourceProvider: () -> CardFilterQuery.Source,
    private val onSourceChanged: (CardFilterQuery.Source) -> Unit,
    private val onFilterChanged: (CardFilterQuery) -> Unit
) {
    private val context = binding.root.context
    private var homeActive = false
    private lateinit var dayPages: Mr20DayPages
    private var query = CardFilterQuery()
    private lateinit var daySelection: Mr20DaySelection
    private lateinit var liveRows: List<Mr20RecordUi>
    private var liveDay: Mr20DayUi? = null
    private lateinit var dayCache: Mr20DayCache
    private lateinit var liveScope: CoroutineScope
    private lateinit var actionRows: MutableMap<String, Mr20RecordUi>
    private lateinit var scrollPositions: IntArray
    private lateinit var earliestState: Mr20EarliestDate.State<Pair<AccountEpochGate.Snapshot, ZoneId>>
    private var all = false
    private var keyEventsOnly = false
    private var expanded = false
    private var scenario = 0
    private var allScrollState: Parcelable? = null
    private var allAnchorKey: String? = null
    private var allAnchorOffset = 0
    private lateinit var selection: HomeCardSelection
    private var requestGeneration = 0
    private var loadJob: Job? = null
    private var localJob: Job? = null
    private var earliestJob: Job? = null
    private var pendingDataRefresh = false
    private var dialog: Dialog? = null
    private var dayReceiverRegistered = false
    private val dayReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent?) = handleDateOrTimeZoneChanged()
    }
    private lateinit var recordingSwipeScope: SwipeRevealDeleteRow.Scope

    fun saveState(out: Bundle) {
        // Scroll is saved first so the scroll array and anchors written below are current.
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
        // Filter values are stored by enum name in fixed order: sortBy, order, timeRange,
        // duration, status. The source is not stored here.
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

    private fun refreshCalendarDay(): Boolean {
        if (!live) return false
        val refreshed = daySelection.refresh(LocalDate.now())
        // An unchanged selection means the calendar day has not rolled over; returning false tells
        // callers no reload is needed for it.
        if (refreshed == daySelection) return false
        // Only a real date change resets the first scroll slot and drops the cached day; a
        // selection that changes but keeps its date keeps them.
        if (refreshed.date != date) {
            scrollPositions[0] = 0
            liveDay = null
        }
        daySelection = refreshed
        return true
    }

    fun onHomeReentered() {
        homeActive = true
        if (live) {
            val epoch = AiNoteLanguageRepository.scope(context)
            val token = AiNoteLanguageRepository.token(context)
            if (token != null) liveScope.launch {
                runCatching { AiNoteLanguageRepository.refresh(context, token) }
                // Reload only when the language scope moved during the refresh and home is still
                // shown; a failed refresh is swallowed by runCatching.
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
        // In selection mode the visible list must not change under the user, so the day, earliest
        // date and data are left as they are.
        if (selection.selectionMode) return
        refreshCalendarDay()
        refreshEarliestDate(force = true)
        if (live) reload() else render(restoreScroll = false)
    }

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

    fun onDeletionSettled(deleted: Set<String>, refresh: Boolean) {
        refreshEarliestDate(force = true)
        // Bumping the generation marks any in-flight load as stale, so its result cannot put the
        // deleted cards back after the local lists are pruned.
        requestGeneration++
        pendingDataRefresh = false
        loadJob?.cancel()
        dayCache.removeCards(deleted)
        dayPages = dayCache.pages(date)
        liveRows = liveRows.filterNot { it.id in deleted }
        // The day snapshot is pruned too, because cloudSelectionScope reads key-event ids from it;
        // an empty records list stays empty rather than becoming null.
        liveDay = liveDay?.copy(records = liveDay?.records?.filterNot { it.id in deleted }.orEmpty())
        if (!refresh) return
        render(restoreScroll = false)
        // Runs after rendering the pruned lists so the follow-up reload sees the cleared pending
        // flag and a cancelled load job.
        onRecordingDataChanged()
    }

    fun release() {
        recordingSwipeScope.close()
        homeActive = false
        if (dayReceiverRegistered) {
            // Unregistered only when registered, since unregistering a receiver that is not
            // registered throws.
            context.unregisterReceiver(dayReceiver)
            dayReceiverRegistered = false
        }
        saveScrollPosition()
        // Invalidates any in-flight result and cancels every job so nothing renders into a
        // released view.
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

    fun currentFilterQuery(): CardFilterQuery {
        return query.copy(source = sourceProvider())
    }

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
            // Day mode assumes a day has been loaded; calling this before liveDay is set throws.
            val day = requireNotNull(liveDay)
            CloudSelectionScope(
                selectionScope = "recording_day",
                targetDate = date.toString(),
                timeZone = timeZone.id,
                keyEventsOnly = keyEventsOnly,
                eventCardIds = if (keyEventsOnly) {
                    // With keyEventsOnly, explicit ids are sent; distinct guards against the same
                    // card appearing twice. Otherwise null leaves the scope to the whole day.
                    day.records.filter { it.keyEvent }.map { it.id }.distinct()
                } else {
                    null
                }
            )
        }
    }

    fun showFilter() {
        query = currentFilterQuery()
        if (selection.selectionMode) return
        CardFilterSheet.show(context, query, archiveMode = true) { updated ->
            onListChanging()
            onSourceChanged(updated.source)
            query = updated
            onFilterChanged(updated)
            saveScrollPosition()
            // Applying a filter always switches to the all-records range and drops its saved
            // scroll state, since the old position belongs to a different result set.
            all = true
            allScrollState = null
            if (live) reload() else render()
        }
    }

    private fun changeRange(toAll: Boolean) {
        if (selection.selectionMode) return
        onListChanging()
        actionRows.clear()
        saveScrollPosition()
        all = toAll
        if (!toAll) {
            refreshCalendarDay()
            // Returning to day mode always jumps back to today, whatever day was shown before.
            daySelection = daySelection.select(today)
            scrollPositions[0] = 0
            liveDay = null
        }
        if (live) reload() else render()
    }

    private fun changeDate(newDate: LocalDate) {
        // Dates outside the range from earliestDate to today are ignored silently.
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

    private fun showCalendar() {
        dialog?.dismiss()
        // Local to this dialog so that month loads belong to it and are cancelled on dismiss,
        // separate from the controller's own loadJob.
        var loadJob: Job? = null
        // Account snapshot and zone are taken once at open, so every month load in this dialog
        // uses the same values.
        val authorization = AccountEpochGates.get(context).snapshot()
        val zone = ZoneId.systemDefault()
        val dialog = Mr20CalendarDialog(
            context,
            date,
            today,
            { earliestDate },
            { month, dialog ->
                loadJob?.cancel()
                // Only the latest month request survives; switching months quickly cancels the
                // previous load.
                loadJob = liveScope.launch { loadCalendarMonth(month, zone, authorization, dialog) }
            }
        ) { newDate -> changeDate(newDate) }
        dialog.setOnDismissListener { loadJob?.cancel() }
        dialog.show()
        this.dialog = dialog
    }

    private fun renderFilterVisibility() {
        val visible = all && !selection.selectionMode
        filterEntry.isVisible = visible
        // The source label is shown only when the filter icon is visible and the source narrows
        // the results.
        binding.sourceFilterLabel.isVisible = visible && query.source != CardFilterQuery.Source.ALL
    }
}
