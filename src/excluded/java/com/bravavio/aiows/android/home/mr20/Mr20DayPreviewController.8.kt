package com.bravavio.aiows.android.home.mr20

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.AiNoteLanguageRepository
import com.bravavio.aiows.android.box.filesync.LocalRecordingCloudAction
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.RecordingDay
import com.bravavio.aiows.android.databinding.ViewMr20DayBinding
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.multiselect.HomeCardSelection
import com.bravavio.aiows.android.trans.PreTranscriptionPlayerRoute
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job

class Mr20DayPreviewController(
    internal val context: Context,
    internal val binding: ViewMr20DayBinding,
    internal var scenario: Int,
    internal val live: Boolean,
    internal var localPending: Boolean,
    internal val dayCache: Mr20DayCache,
    private val selection: HomeCardSelection,
    private val actionCardById: Map<String, HomeCardTask.Card>,
    private val onSelectLocalRecording: ((Long) -> Unit)? = null,
    private val onSelectPhoneHold: (String) -> Boolean,
    private val onLocalHeldRecording: ((String) -> Unit)? = null,
    private val onPlayPhoneHold: (String) -> Unit,
    private val onDeletePhoneHold: (String) -> Unit,
    private val onCardLongClick: (HomeCardTask.Card) -> Unit,
    private val onSwipeDeleteCloud: (HomeCardTask.Card, String?) -> Unit,
) {
    internal var dayPages: Mr20DayPages? = null
    internal var liveDay: Mr20DayUi? = null
    private var localRecordingOpenJob: Job? = null
    internal var summaryKind: String? = null
    internal var summaryIdentity: Any? = null
    internal var receivedStatus: String = ""
    private val clockFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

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
                data.lastReceivedAt?.let { raw -> runCatching { Instant.parse(raw).atZone(ZoneId.of(data.timeZone)).format(clockFormat) }.getOrNull()?.let { add(context.getString(R.string.mr20_day_received_until, it).trimStart(*charArrayOf())) } }
            }
            if (data.sync?.blocking == true && data.counts.received == 0) add(context.getString(R.string.mr20_day_sync_blocking))
            if (data.eventsPage != null) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_events_loaded, data.otherTotal, dayPages?.loadedEvents ?: data.otherEvents.size, data.otherTotal))
            else if (data.eventsTruncated) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_truncated, data.otherTotal, data.otherTotal).trimStart(*charArrayOf()))
        }.joinToString("")
    }
    private fun bindCardActions(container: Mr20SelectableCard, row: Mr20RecordUi): () -> Unit {
        val content = container.content
        val menuBinding = Any()
        container.content.setTag(R.id.tag_local_recording_menu_binding, menuBinding)
        val indicator = container.indicator
        val card = actionCardById[row.id]
        // Menu and swipe actions only run while the row still carries the binding that offered them.
        fun menuBindingCurrent() = live && !selection.selectionMode && content.isShown && content.isAttachedToWindow && content.getTag(R.id.tag_local_recording_menu_binding) === menuBinding
        fun refresh() {
            container.swipeRow.bind(canSwipe = { menuBindingCurrent() && (target(row) != null || row.localPhoneHold != null) }, onDelete = {
                val phoneHold = row.localPhoneHold
                when {
                    phoneHold != null -> onDeletePhoneHold(phoneHold.sessionId)
                    else -> when (val item = target(row)) {
                        is RowTarget.Cloud -> onSwipeDeleteCloud(item.card, (content.findViewById<TextView?>(R.id.card_title) ?: content.findViewById<TextView?>(R.id.title))?.text?.toString())
                        is RowTarget.Local -> deleteLocal(row, item.file) {}
                        null -> Unit
                    }
                }
            }, enabled = !selection.selectionMode && (target(row) != null || row.localPhoneHold != null)) { content.performLongClick() }
            val selectable = card?.let(selection::isSelectable) == true
            val selected = card != null && selectable && selection.selectedIds().contains(selection.selectionKey(card))
            indicator.isVisible = selection.selectionMode && selectable
            content.findViewById<View>(R.id.local_cloud_action)?.let { action ->
                if (selection.selectionMode) { if (action.isVisible) { action.tag = HIDDEN_FOR_SELECTION; action.isGone = true } }
                else if (action.tag === HIDDEN_FOR_SELECTION) { action.tag = null; action.isVisible = true }
            }
            indicator.setImageResource(if (selected) R.drawable.ic_fig_home_select_checked else R.drawable.ic_fig_home_select_unchecked)
            content.alpha = if (selection.selectionMode && !selectable) .4f else 1f
            content.isSelected = selection.selectionMode && selected
            if (content.isSelected) content.setBackgroundResource(R.drawable.bg_home_card_item_selected) else content.background = container.originalBackground
        }

        content.setOnClickListener { if (selection.selectionMode) card?.takeIf(selection::isSelectable)?.let(selection::selectionKey)?.let(selection::toggleSelection) else open(row) }
        content.setOnLongClickListener {
            if (!live || selection.selectionMode) return@setOnLongClickListener false
            row.localPhoneHold?.let { return@setOnLongClickListener onSelectPhoneHold(it.sessionId) }
            when (val item = target(row)) {
                is RowTarget.Cloud -> onCardLongClick(item.card)
                is RowTarget.Local -> {
                    val menuAnchor = content.findViewById<View?>(R.id.local_cloud_action)
                        ?.takeIf { it.isVisible && it.isEnabled }
                    localActions.showMenu(
                        file = item.file,
                        onOpen = { if (menuBindingCurrent()) open(row) },
                        onCloudAction = menuAnchor?.let { anchor -> { if (menuBindingCurrent() && anchor.isShown && anchor.isEnabled) anchor.performClick() } },
                        onSelect = onSelectLocalRecording?.takeIf { selection.canSelectLocalRecording(item.file.id) }?.let { select -> { if (menuBindingCurrent()) select(item.file.id) } },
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

    private fun Mr20RecordUi.localPrecheckReason(): String? =
        localPhoneHold?.reason ?: sourceCard?.payload?.temp?.let {
            HomeAudioTranscriptionStatus.localPrecheckReason(it.meetingTaskStatus, it.meetingTaskStatusText)
        }

    private fun coverageNotice(data: RecordingDay?): String {
        if (data == null) return ""
        return buildList {
            if (data.counts.failed > 0) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_ai_failed, data.counts.failed, data.counts.failed))
            if (data.counts.noContent > 0) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_no_content_count, data.counts.noContent, data.counts.noContent))
            if ((data.sync?.uploadFailed ?: 0) > 0) add(AppLocaleResolver.quantityString(context, R.plurals.mr20_day_upload_gap, data.sync!!.uploadFailed, data.sync!!.uploadFailed))
            if (!data.sync?.unknownBatchIds.isNullOrEmpty()) add(context.getString(R.string.mr20_day_coverage_unknown))
        }.joinToString("")
    }

    companion object {
        // Tag on a cloud action view that is hidden only because selection mode is on.
        private val HIDDEN_FOR_SELECTION = Any()
    }
}
