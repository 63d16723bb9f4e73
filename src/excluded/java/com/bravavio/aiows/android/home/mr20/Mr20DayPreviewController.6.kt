package com.bravavio.aiows.android.home.mr20

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteLanguageRepository
import com.bravavio.aiows.android.ainote.RecordingTitleProjection
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.utils.DeviceRecordingTitlePolicy
import com.bravavio.aiows.android.common.view.SwipeRevealDeleteRow
import com.bravavio.aiows.android.databinding.HomeCardLayoutBinding
import com.bravavio.aiows.android.databinding.ItemMr20EventBinding
import com.bravavio.aiows.android.databinding.ViewMr20DayBinding
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class Mr20DayPreviewController internal constructor(
    private val liveScope: CoroutineScope,
    private val context: Context,
    private val binding: ViewMr20DayBinding,
    private val inflater: LayoutInflater,
    private val clockFormat: DateTimeFormatter,
    private val dayCache: Mr20DayCache,
    private val recordingSwipeScope: SwipeRevealDeleteRow.Scope,
) {
    private val selectionViews = mutableListOf<(() -> Unit)?>()

    private val timelineViews = linkedMapOf<String, TimelineRecordView>()

    private var timelineScope: Pair<Mr20DayCache.Scope, LocalDate>? = null

    private var timelineRevision = 0

    private fun renderTimeline(
        day: Mr20DayUi,
        scope: Mr20DayCache.Scope,
        rebindVisibleRecords: Boolean,
    ) {
        // The cached views belong to one cache scope and date; switching either drops them all so
        // records from another day or scope are never reused.
        val currentScope = scope to getDate()
        if (timelineScope != currentScope) {
            clearTimeline()
            timelineScope = currentScope
        }
        // Bumping the revision forces every visible key event to rebind once, even if its holder
        // was already bound.
        if (rebindVisibleRecords) {
            timelineRevision++
        }
        val orderedKeyEventIds = day.timeline(keyEventsOnly).asSequence()
            .map { it.id }
            .toHashSet()
        val orderedTimelineIds = day.records.asSequence().map { it.id }.toHashSet()
        // Walk backwards so removeViewAt does not shift the indexes still to be visited.
        for (i in binding.highlights.childCount - 1 downTo 0) {
            if (binding.highlights.getChildAt(i).tag !in orderedTimelineIds) {
                binding.highlights.removeViewAt(i)
            }
        }
        // Holders for records no longer in the day are discarded together with their views.
        timelineViews.keys.retainAll { it in orderedTimelineIds }
        var visibleIndex = 0
        day.timeline(keyEventsOnly = false).forEach { recording ->
            val keyEvent = recording.id in orderedKeyEventIds
            // Non-key records get no new view; one is kept only if it already exists, so it can be
            // hidden instead of destroyed.
            if (!keyEvent &&
                !timelineViews.containsKey(recording.id)
            ) {
                return@forEach
            }
            val holder = timelineViews.getOrPut(recording.id) {
                createTimelineRecord(recording.id)
            }
            if (keyEvent) {
                // Rebinding is skipped when the holder already matches the current revision,
                // keeping unchanged cards untouched.
                if (holder.revision != timelineRevision) {
                    bindRecord(holder.item, recording)
                    holder.label.visibility = if (recording.keyEvent) View.VISIBLE else View.GONE
                    holder.revision = timelineRevision
                }
                // Card actions are re-added on every render, even when the bind was skipped.
                selectionViews += bindCardActions(holder.card, recording)
            }
            holder.root.visibility = if (keyEvent) View.VISIBLE else View.GONE
            // Views are moved only when the child at this slot differs, so a stable order causes
            // no re-adds. Hidden holders still take a slot, so visibleIndex counts them too.
            if (binding.highlights.getChildAt(visibleIndex) != holder.root) {
                // A view must be detached from any previous parent before addView, which throws
                // otherwise.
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
     * The record id goes into the root tag so the removal pass in renderTimeline can match
     * children against the day's records.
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
            // Sizes are in dp scaled by density; at density 2.0 the star is 24 by 24 px with 8 px
            // padding.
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

    private var summaryRetryRequest: Pair<String, String>? = null

    private var summaryRetryJob: Job? = null

    private var keyEventsOnly = false

    private fun retryDaySummary() {
        val summary = dayCache.get(getDate())?.summary ?: return
        if (summary.canRetry != true) return
        val dateFingerprint = summary.fingerprint ?: return
        val snapshot = AccountEpochGates.get(context).snapshot()
        val ownerFingerprint = snapshot.ownerFingerprint ?: return
        // Bail out when no owner token can be captured, so the request is never sent without an
        // account binding.
        val ownerToken = AccountEpochGates.get(context).capture(ownerFingerprint) ?: return
        val currentJob = summaryRetryJob
        // Only one retry runs at a time; a tap while the previous request is still active is
        // dropped without changing state.
        if (currentJob?.isActive == true) return
        if (!AiConsentGate.isAccepted()) return
        val requestDate = getDate()
        val requestLanguage = ApiClient.currentLanguageTag()
        val requestLanguageScope = AiNoteLanguageRepository.scope(context)

        // True while the shown day, account and summary language still match this request.
        fun current(): Boolean =
            requestDate == getDate() &&
                snapshot == AccountEpochGates.get(context).snapshot() &&
                requestLanguageScope == AiNoteLanguageRepository.scope(context)

        // The idempotency key stays the same for repeated retries of the same summary fingerprint,
        // so the server can collapse duplicates; a new fingerprint gets a fresh UUID.
        if (summaryRetryRequest?.first != dateFingerprint) {
            summaryRetryRequest = dateFingerprint to UUID.randomUUID().toString()
        }
        val retryIdempotency = summaryRetryRequest!!.second
        summaryRetryJob = liveScope.launch {
            retryDaySummaryRequest(
                requestDate = requestDate,
                requestLanguage = requestLanguage,
                retryIdempotency = retryIdempotency,
                dateFingerprint = dateFingerprint,
                ownerToken = ownerToken,
                snapshot = snapshot,
                requestLanguageScope = requestLanguageScope,
            )
        }
        // Re-render immediately so the view reflects the retry that was just launched rather than
        // waiting for the response.
        render(false)
    }

    private fun addEvent(parent: LinearLayout, row: Mr20RecordUi) {
        val item = ItemMr20EventBinding.inflate(inflater, parent, false)
        // At font scale 1.5 or more the description is not clamped, so enlarged text is not cut to
        // two lines.
        item.description.maxLines = if (item.root.resources.configuration.fontScale >= 1.5F) {
            Int.MAX_VALUE
        } else {
            2
        }
        item.time.text = row.recordedAt.format(clockFormat)
        item.title.text = DeviceRecordingTitlePolicy.displayTitle(row.title)
        row.sourceCard?.let { RecordingTitleProjection.bind(item.title, it) }
        item.description.text = DeviceRecordingTitlePolicy.displayDigest(row.description)
        RecordingTitleProjection.bindPreview(item.description, getGlobalPreviewCard(row))
        item.description.visibility = if (item.description.text.isNullOrBlank()) View.GONE else View.VISIBLE
        item.duration.text = duration(context, row)
        // Duration is hidden only when it is null; a zero duration still shows.
        item.duration.visibility = if (row.durationMs == null) View.GONE else View.VISIBLE
        bindRowRecordingMode(item.root, row)
        parent.addView(item.root.withCardActions(row).also { it.tag = row.id })
    }

    private fun addRecord(parent: LinearLayout, row: Mr20RecordUi) {
        val item = HomeCardLayoutBinding.inflate(inflater, parent, false)
        bindRecord(item, row)
        val view = item.root.withCardActions(row)
        view.tag = row.id
        parent.addView(view)
        (view.layoutParams as LinearLayout.LayoutParams).bottomMargin =
            context.resources.getDimensionPixelSize(R.dimen.mr20_day_gap)
    }
}
