package com.bravavio.aiows.android.home.mr20

import android.app.Dialog
import android.graphics.Rect
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteLanguageRepository
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.localization.LanguageDisplayNames
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.databinding.HomeCardLayoutBinding
import com.bravavio.aiows.android.databinding.SheetMr20SummarySourcesBinding
import com.bravavio.aiows.android.databinding.ViewMr20DayBinding
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.filter.CardFilterQuery
import java.time.LocalDate
import java.time.ZoneId

class Mr20DayPreviewController(
    private val binding: ViewMr20DayBinding,
    private val live: Boolean = false,
    private val onLocalDayScopeChanged: (LocalDate?) -> Unit = {},
    private val onRepresentedLocalHoldsChanged: (Map<String, String>) -> Unit = {},
) {
    private var all = false
    private val context = binding.root.context
    private val inflater = LayoutInflater.from(context)
    private var dialog: Dialog? = null
    private var timelineScope: Pair<Mr20DayCache.Scope, LocalDate>? = null
    private var loading = false
    private var refreshFailed = false
    private var summaryUpdatedFor: Any? = null
    private var summaryReadable = false
    private var summaryHasBody = false
    private var query: CardFilterQuery? = null
    private var allScrollState: Parcelable? = null
    private var allAnchorKey: String? = null
    private var allAnchorOffset = 0
    private var restoreAllScroll = true
    private val scrollPositions = IntArray(2)
    private var keyEventsOnly = false
    private var expanded = false
    private var dayAnchorId: String? = null
    private var dayAnchorOffset = 0
    private var representedLocalHolds: Map<String, String>? = null
    private val timelineViews = LinkedHashMap<String, TimelineRecordView>()
    private val summaryExpansion = Mr20SummaryExpansion()
    private val summaryUpdates = Mr20SummaryProgress.UpdateTracker()
    private val hideSummaryUpdated = Runnable {
        summaryUpdatedFor = null
        binding.summaryProgress.text = ""
        binding.summaryProgress.visibility = View.GONE
    }
    private val actionCards = mutableListOf<HomeCardTask>()
    private val actionRows = mutableMapOf<String, Mr20RecordUi>()
    private val actionCardById = mutableMapOf<String, HomeCardTask.Card>()
    private val selectionViews = mutableListOf<() -> Unit>()

    private fun dayEventViews(): List<View> = listOf(binding.highlights, binding.others).flatMap { parent -> List(parent.childCount, parent::getChildAt) }

    private fun dayViewTop(view: View): Int = Rect().run { view.getDrawingRect(this); binding.content.offsetDescendantRectToMyCoords(view, this); top }

    // Scrolls back to the anchored event, else to the given scroll position, else to the saved one.
    private fun scrollToDayAnchor(targetDate: LocalDate, fallbackOffset: Int, anchorId: String?, savedScroll: Int?) {
        // Skipped when the list view is active or the date changed, so a late post cannot move
        // another day's scroll.
        if (all || getDate() != targetDate) return
        // The anchored event's top minus the stored offset is clamped at zero, e.g. top 40 with
        // offset 50 scrolls to 0 instead of -10.
        binding.scroll.scrollTo(0, dayEventViews().firstOrNull { it.tag == anchorId }?.let(::dayViewTop)?.let { (it - fallbackOffset).coerceAtLeast(0) }
            ?: savedScroll ?: scrollPositions[0])
    }

    private fun captureDayAnchor() {
        val y = binding.scroll.scrollY
        // Above the highlight card no event anchors the position; otherwise the first shown event
        // whose bottom edge is below the scroll top becomes the anchor, and its offset is its top
        // minus scrollY, e.g. top 900 and scrollY 850 give 50.
        if (y < dayViewTop(binding.highlightCard)) dayAnchorId = null else dayEventViews().firstOrNull { it.isShown && dayViewTop(it) + it.height > y }.let {
            dayAnchorId = it?.tag as? String
            if (it != null) dayAnchorOffset = dayViewTop(it) - y
        }
    }

    private fun renderSummaryProgress(day: Mr20DayUi?, scope: Mr20DayCache.Scope, summaryPendingCount: Int?) {
        val summary = day?.takeIf { live && it.showSummary }?.let { it.summaryTitle to it.summaryBody }
        val summaryScope = scope to getDate()
        // The "updated" label is tied to the scope and date it was observed for; switching scope
        // or day hides it on the next render even before the three-second timer clears it.
        if (live && summaryUpdates.observe(summaryScope, summary)) {
            summaryUpdatedFor = summaryScope
            binding.summaryProgress.removeCallbacks(hideSummaryUpdated)
            binding.summaryProgress.postDelayed(hideSummaryUpdated, 3000)
        }
        binding.summaryProgress.text = when {
            // A pending count outranks the "updated" label.
            summaryPendingCount != null -> AppLocaleResolver.quantityString(context, R.plurals.mr20_day_summary_pending_cards, summaryPendingCount, summaryPendingCount)
            summaryUpdatedFor == summaryScope && summary != null -> context.getString(R.string.mr20_day_summary_updated)
            else -> ""
        }
        binding.summaryProgress.visibility = if (binding.summaryProgress.text.isNotBlank()) View.VISIBLE else View.GONE
    }

    private fun showSummarySources(records: List<Mr20RecordUi>) {
        // Only one sources sheet is open at a time.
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

    private fun updateSummaryDisclosure() {
        binding.summaryToggle.visibility = if (summaryReadable && summaryExpansion.canExpand(summaryHasBody)) View.VISIBLE else View.GONE
        // The text is set only when it differs, avoiding a relayout on every refresh.
        context.getString(if (summaryExpansion.expanded) R.string.fig_speaker_insight_show_less else R.string.fig_speaker_insight_show_more).let { if (binding.summaryToggle.text.toString() != it) binding.summaryToggle.text = it }
        binding.summaryToggle.isSelected = summaryExpansion.expanded
    }

    private fun renderOthers(day: Mr20DayUi) {
        // The header hides when there are no other records, while the count label still reflects
        // the list size when shown.
        binding.othersHeader.visibility = if (all || day.others.isEmpty()) View.GONE else View.VISIBLE
        binding.others.visibility = if (all || !expanded) View.GONE else View.VISIBLE
        binding.otherCount.text = context.getString(if (expanded) R.string.mr20_day_collapse else R.string.mr20_day_expand, day.others.size)
        binding.others.removeAllViews()
        if (!all && expanded) day.others.forEach { addRecord(binding.others, it) }
    }

    private fun saveScrollPosition() {
        if (all) {
            // While a restore is still pending the saved state is kept, so an early save cannot
            // overwrite the position that is about to be restored.
            if (!restoreAllScroll) {
                allScrollState = getRecordingLayoutManager().onSaveInstanceState()
                val index = getRecordingLayoutManager().findFirstVisibleItemPosition()
                allAnchorKey = getRecordingAdapter().currentList.getOrNull(index)?.key
                // The offset is the first visible row's top edge in pixels, often negative when
                // that row is partly scrolled off; it is replayed through
                // scrollToPositionWithOffset.
                allAnchorOffset = getRecordingLayoutManager().findViewByPosition(index)?.top ?: 0
            }
        } else scrollPositions[0] = binding.scroll.scrollY
    }

    private fun renderRecords(records: List<Mr20RecordUi>, restoreScroll: Boolean) {
        if (restoreScroll) restoreAllScroll = true
        val visibleItems = Mr20RecordingListItem.build(records, query, getToday(), ZoneId.systemDefault())
        getRecordingAdapter().submitList(visibleItems) {
            // The callback runs after the list diff is applied, so scrolling targets the new
            // items; a restore is attempted once per request and then cleared, even when the list
            // is empty only the early return keeps the flag set.
            if (!all || !restoreAllScroll || visibleItems.isEmpty()) return@submitList
            val savedState = allScrollState
            // An anchor key that is no longer in the list yields null, falling through to the
            // saved state only when no anchor was ever recorded; otherwise the list resets to the
            // top.
            val targetIndex = allAnchorKey?.let { key -> visibleItems.indexOfFirst { it.key == key }.takeIf { it >= 0 } }
            when {
                targetIndex != null -> getRecordingLayoutManager().scrollToPositionWithOffset(targetIndex, allAnchorOffset)
                savedState != null && allAnchorKey == null -> getRecordingLayoutManager().onRestoreInstanceState(savedState)
                else -> getRecordingLayoutManager().scrollToPositionWithOffset(0, 0)
            }
            restoreAllScroll = false
        }
        binding.allEmpty.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        binding.allEmpty.setText(
            when {
                live && loading -> R.string.mr20_day_loading
                live && refreshFailed -> R.string.mr20_day_refresh_failed
                else -> R.string.mr20_day_no_results
            },
        )
    }

    private fun displayLanguage(tag: String?) =
        LanguageDisplayNames.name(tag ?: ApiClient.currentLanguageTag(), AppLocaleResolver.uiLanguage())

    private fun currentDisplayScope(): Mr20DayCache.Scope =
        Mr20DayCache.Scope(
            accountEpoch = AccountEpochGates.get(context).snapshot(),
            timeZone = ZoneId.systemDefault().id,
            languageTag = ApiClient.currentLanguageTag(),
            baseUrl = ApiClient.BASE_URL,
            aiNoteLanguageScope = AiNoteLanguageRepository.scope(context),
        )

    private fun updateActionRows(rows: List<Mr20RecordUi>) {
        if (!live) return
        // A null day signals the list view, which has no single local day.
        onLocalDayScopeChanged(if (all) null else getDate())
        val localDayRows = if (all) allRows() else day().records
        // Holds cover every row of the current day or list, not only the rows passed in, so
        // filtered-out rows still report their precheck reason.
        representedLocalHolds = localDayRows.mapNotNull { row -> localPrecheckReason(row)?.let { row.id to it } }.toMap()
        onRepresentedLocalHoldsChanged(representedLocalHolds.orEmpty())
        // Rows accumulate across renders, while the card list and id map are rebuilt from the
        // current rows only.
        actionRows += rows.associateBy(Mr20RecordUi::id)
        actionCards.clear()
        actionCards += Mr20CardActions.cards(rows)
        actionCardById.clear()
        actionCardById += actionCards.filterIsInstance<HomeCardTask.Card>().mapNotNull { card ->
            (card.cardVo?.card_id ?: card.cardFileInfoEntity?.let { "local:${it.id}" })?.let { it to card }
        }
    }

    private fun clearTimeline() {
        // The minimum height is reset so a height pinned during filtering does not outlive the
        // timeline.
        binding.highlights.minimumHeight = 0
        binding.highlights.removeAllViews()
        timelineViews.clear()
        timelineScope = null
    }

    private fun filterTimeline() {
        val scope = currentDisplayScope()
        // A different account, zone, language, server or date means the cached views belong to
        // another scope, so a full render replaces an in-place filter.
        if (timelineScope != (scope to getDate())) {
            render(restoreScroll = false, preserveDayOffset = true)
            return
        }
        val hidden = hiddenIds()
        val fullDay = day().let { it.copy(records = it.records.filterNot { record -> hidden.contains(record.id) }) }
        val y = binding.scroll.scrollY
        val targetDate = getDate()
        val scrollLocation = IntArray(2).also(binding.scroll::getLocationOnScreen)
        val highlightsLocation = IntArray(2).also(binding.highlights::getLocationOnScreen)
        // While key events only is on and the view is scrolled, the highlights keep at least the
        // visible height below their top, so hiding rows cannot shrink the content and clamp the
        // saved scroll position.
        binding.highlights.minimumHeight = if (!keyEventsOnly || y <= 0) 0
        else (scrollLocation[1] + binding.scroll.height - binding.scroll.paddingBottom - highlightsLocation[1]).coerceAtLeast(0)
        selectionViews.clear()
        updateActionRows(fullDay.timeline(keyEventsOnly))
        binding.filterKeyEvents.setChipIconVisible(!keyEventsOnly)
        renderTimeline(fullDay, scope, rebind = false)
        // Restores scrollY after layout, only if the same day and scope are still shown.
        binding.scroll.post { if (!all && getDate() == targetDate && timelineScope == (scope to targetDate)) binding.scroll.scrollTo(0, y) }
    }

}
