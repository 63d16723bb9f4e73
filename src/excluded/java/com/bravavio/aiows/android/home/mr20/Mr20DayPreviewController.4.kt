package com.bravavio.aiows.android.home.mr20

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.utils.LocalizedDateTemplates
import com.bravavio.aiows.android.databinding.ViewMr20DayBinding
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import com.bravavio.aiows.android.home.filter.HomeRecordingSources
import com.bravavio.aiows.android.home.multiselect.HomeCardSelection
import com.bravavio.aiows.android.home.view.Mr20CloudWaitPresentation
import java.time.LocalDate
import kotlinx.coroutines.Job

/**
 * Drives the day and "all" tabs of the preview. The list is re-rendered in full on every change,
 * and the list and summary scroll state is kept across renders.
 */
class Mr20DayPreviewController(
    val binding: ViewMr20DayBinding,
    private val selection: HomeCardSelection,
    private val selectionViews: MutableList<() -> Unit>,
    private val clearSelection: () -> Unit,
    private val selectMode: (String) -> Unit,
    private val live: Boolean,
    private val reloadLive: (Boolean, Boolean) -> Unit,
    private val onFilterChanged: (CardFilterQuery) -> Unit,
    private val onSourceChanged: (CardFilterQuery.Source) -> Unit,
    private val filterEntry: ImageView,
    val dayCache: Mr20DayCache = Mr20DayCache(Mr20DayUi::withoutIds),
) {
    val context = binding.root.context
    var date = today
    private var all = false
    private var query = CardFilterQuery()
    private var renderedDate: LocalDate? = null
    private var dayAnchorId: String? = null
    private var dayAnchorOffset = 0
    private var keyEventsOnly = true
    var liveRows: List<Mr20RecordUi> = emptyList()
    var liveDay: Mr20DayUi? = null
    var dayPages: Mr20DayPages? = null
    var loading = false
    var refreshFailed = false
    var receivedStatus: String? = null
    var summaryIdentity: Any? = null
    var summaryKind: String? = null
    private var summaryReadable = false
    private var summaryHasBody = false
    private val summaryExpansion = Mr20SummaryExpansion(binding.summaryDisclosure) { render(false) }
    var summaryRetryJob: Job? = null

    /**
     * Rebuilds every view from the current state. restoreScroll posts a scroll fix after layout.
     * preserveDayOffset keeps the raw scrollY instead of anchoring on a timeline row.
     */
    private fun render(restoreScroll: Boolean, preserveDayOffset: Boolean = false) {
        // The offset is read before anything is rebound, since rebinding can change the scroll
        // position.
        val scrollRow = binding.scroll.scrollY.takeIf { preserveDayOffset }
        // An anchor is only valid when the same day is re-rendered. A date switch, the all tab or
        // a raw-offset restore discards it.
        if (all || renderedDate != date || preserveDayOffset) {
            dayAnchorId = null
        } else {
            captureDayAnchor()
        }
        // Null while on the all tab, so going back to a day never counts as a same-day re-render.
        renderedDate = date.takeUnless { all }
        // Row callbacks from the previous render are dropped before new rows register their own.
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
        binding.sourceFilterLabel.setOnClickListener {
            query = query.copy(source = CardFilterQuery.Source.ALL)
            onSourceChanged(query.source)
            onFilterChanged(query)
            reload(false)
        }
        // The filter icon is tinted with the accent colour while the query differs from its
        // defaults.
        filterEntry.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, if (query.isModified()) R.color.mr20_day_accent else R.color.mr20_day_body))
        binding.dateRow.isVisible = !all && !selection.selectionMode
        binding.scroll.isVisible = !all
        binding.allContent.isVisible = all
        val hidden = hiddenIds()
        // Hidden rows are also pruned from liveRows itself, so later reads never see them again.
        liveRows = liveRows.filterNot { it.id in hidden }
        val source = if (all) null else day().let { day -> day.copy(records = day.records.filterNot { it.id in hidden }) }
        val visible = if (all) {
            // Outside live mode, the preview data for the current date is swapped for day(). This
            // keeps edits made on that day visible in the all list without showing the day twice.
            if (live) allRows() else filterMr20PreviewRecords(
                Mr20PreviewData.records(today).filterNot { it.recordedAt.toLocalDate() == date } + day().records,
                query,
                "",
                today,
            )
        } else {
            requireNotNull(source).timeline(keyEventsOnly)
        }
        updateActionRows(visible)
        val displayScope = currentDisplayScope()
        summaryExpansion.update(
            displayScope to date,
            if (all || source?.showSummary != true) null else if (live) summaryIdentity else source.summaryTitle to source.summaryBody,
        )
        if (all) {
            clearTimeline()
            renderRecords(visible, restoreScroll)
            return
        }
        val data = requireNotNull(source)
        binding.date.text = (if (date == today) "${context.getString(R.string.today_label)} · " else "") +
            LocalizedDateTemplates.format(date, "MMMEd", AppLocaleResolver.effectiveLocale())
        // With no known earliest date, going back stays enabled.
        binding.previous.isEnabled = earliestDate?.let { date > it } ?: true
        binding.previous.alpha = if (binding.previous.isEnabled) 1f else 0.3f
        // Future dates are never reachable, so the next button is disabled on today.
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
        // Cloud waiting only matters while no summary is shown. One record with a pending cloud
        // wait is enough.
        val cloudWaiting = !data.showSummary && data.records.any { row ->
            row.sourceFile?.let { source ->
                Mr20CloudWaitPresentation.forRow(source, source.ownerFingerprint)
            } != null
        }
        // This takes priority over both the day status and receivedStatus, because it runs after
        // them.
        if (cloudWaiting) binding.status.setText(R.string.bond_cloud_day_waiting)
        binding.status.isVisible = !all && binding.status.text.isNotBlank()
        val pages = dayPages
        binding.coverageNotice.text = if (live) coverageNotice(dayCache.get(date)) else ""
        binding.coverageNotice.isVisible = binding.coverageNotice.text.isNotBlank()
        binding.eventsLoadMore.isVisible = live && pages?.let { it.events.hasMore || it.events.error } == true
        binding.statesLoadMore.isVisible = live && pages?.let { it.states.hasMore || it.states.error } == true
        binding.eventsLoadMore.isEnabled = !loading && !selection.selectionMode
        binding.statesLoadMore.isEnabled = !loading && !selection.selectionMode
        binding.eventsLoadMore.setText(if (pages?.events?.error == true) R.string.mr20_day_retry_events else R.string.mr20_day_more_events)
        binding.statesLoadMore.setText(if (pages?.states?.error == true) R.string.mr20_day_retry_states else R.string.mr20_day_more_states)
        binding.summaryCard.isVisible = !all && data.showSummaryCard
        // Null outside live mode, which also turns off the progress-only blank body below.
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
        // A readable summary is clamped to 3 lines until it is expanded. Fallback text is always
        // shown in full.
        binding.summaryTitle.maxLines = if (data.showSummary && !summaryExpansion.expanded) 3 else Integer.MAX_VALUE
        binding.summaryTitle.ellipsize = if (data.showSummary && !summaryExpansion.expanded) TextUtils.TruncateAt.END else null
        updateSummaryDisclosure()
        // A summary body shows only when expanded. A fallback body shows whenever it has text.
        binding.summaryBody.isVisible = binding.summaryBody.text.isNotBlank() && (!data.showSummary || summaryExpansion.expanded)
        binding.highlightCard.isVisible = !all && data.records.isNotEmpty()
        binding.filterKeyEvents.isEnabled = !selection.selectionMode
        binding.filterKeyEvents.isChecked = keyEventsOnly
        binding.filterKeyEvents.isChipIconVisible = !keyEventsOnly
        binding.filterKeyEvents.setOnClickListener {
            // The chip has already toggled its own checked state by the time this runs, so the new
            // value is read from it.
            keyEventsOnly = binding.filterKeyEvents.isChecked
            filterTimeline()
        }
        renderTimeline(data, displayScope, true)
        // The secondary list is always hidden in the day view.
        binding.othersHeader.isVisible = false
        binding.others.isVisible = false
        binding.others.removeAllViews()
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
        // Unknown reasons add no line.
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
        // Retry stays disabled while a retry job is running or AI consent has not been accepted.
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
                // Taps are ignored in selection mode, but the handler stays attached.
                if (!selection.selectionMode) showSummarySources(sources)
            }
        } else {
            // Drop the handler while no sources are shown.
            binding.summarySources.setOnClickListener(null)
        }
        // In live mode the empty view appears only before any day data has arrived. Otherwise it
        // needs an EMPTY status.
        binding.empty.isVisible = data.records.isEmpty() && (live && liveDay == null || data.status == Mr20DayStatus.EMPTY)
        binding.empty.setText(
            when {
                // Loading takes priority over a failed refresh while no live day exists.
                live && liveDay == null && loading -> R.string.mr20_day_loading
                live && liveDay == null && refreshFailed -> R.string.mr20_day_refresh_failed
                else -> R.string.mr20_day_empty
            },
        )
        // These values are captured now so the posted block uses this render's values and not
        // later ones.
        val rebindDate = date
        val rebindAnchor = dayAnchorId
        val rebindOffset = dayAnchorOffset
        // Runs after layout so child positions are measured.
        if (restoreScroll || rebindAnchor != null || scrollRow != null) binding.scroll.post {
            // Skipped if the user moved to another day before the post ran.
            if (date != rebindDate) return@post
            if (rebindAnchor != null) {
                val child = binding.timeline.findViewWithTag<View>(rebindAnchor)
                if (child != null) {
                    // The anchor row goes back to its captured offset. The result is converted to
                    // scroll coordinates using the timeline position, minus the summary card and
                    // sources offsets.
                    binding.scroll.smoothScrollTo(
                        0,
                        rebindOffset + binding.timeline.top + child.top - binding.summaryCard.top - binding.summarySources.top,
                    )
                } else {
                    dayAnchorId = null
                    binding.scroll.smoothScrollTo(0, 0)
                }
            } else {
                // The raw offset is reapplied only if layout reset the scroll to 0. A position the
                // user has scrolled to in the meantime is left alone.
                scrollRow?.takeIf { binding.scroll.scrollY == 0 }?.let {
                    binding.scroll.scrollTo(0, it)
                }
            }
        }
    }

}
