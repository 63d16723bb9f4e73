package com.bravavio.aiows.android.home.mr20

import android.text.TextUtils
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.ainote.RecordingTitleProjection
import com.bravavio.aiows.android.box.filesync.BoxUploadFailureCountStore
import com.bravavio.aiows.android.box.filesync.LocalRecordingCloudAction
import com.bravavio.aiows.android.common.network.NetworkManager
import com.bravavio.aiows.android.common.network.bean.RecordingSource
import com.bravavio.aiows.android.common.quota.QuotaResetDate
import com.bravavio.aiows.android.common.service.RecordingPrecheckPolicy
import com.bravavio.aiows.android.common.utils.DeviceRecordingTitlePolicy
import com.bravavio.aiows.android.common.view.SwipeRevealDeleteRow
import com.bravavio.aiows.android.databinding.HomeCardLayoutBinding
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.actions.HomeCardActionEligibility
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.home.adapter.HomeProcessingStage
import com.bravavio.aiows.android.home.adapter.RecordingModePresentation
import com.bravavio.aiows.android.home.adapter.bindProcessingStage
import com.bravavio.aiows.android.home.adapter.clearProcessingStage
import com.bravavio.aiows.android.home.adapter.bindRecordingMode
import com.bravavio.aiows.android.home.adapter.bindRecordingSource
import com.bravavio.aiows.android.home.adapter.formatHomeRecordingDate
import com.bravavio.aiows.android.home.adapter.homeCloudRecordingEpoch
import com.bravavio.aiows.android.home.adapter.homeLocalRecordingEpoch
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.multiselect.HomeCardSelection
import com.bravavio.aiows.android.home.view.HomeOrphanBoxCardRule
import java.time.Instant
import java.time.ZoneId

class Mr20DayPreviewController(
    container: HomeCardLayoutBinding,
    private val live: Boolean = false,
    private val onRetryRecording: ((HomeCardTask.Card) -> Unit)? = null,
    private val onDeletePhoneHold: (String) -> Unit,
) {
    private val context = container.root.context
    private val recordingSwipeScope = SwipeRevealDeleteRow.Scope()
    private val actionCardById = mutableMapOf<String, HomeCardTask.Card>()
    private val localDeleting = mutableSetOf<String>()
    private val selection = HomeCardSelection()
    private val selectionViews = mutableListOf<() -> Unit>()

    private fun bindRecord(item: HomeCardLayoutBinding, row: Mr20RecordUi) {
        val holdReason = localPrecheckReason(row)
        // The tag is cleared before LocalRecordingCloudAction.bind so state left by a previously
        // bound row cannot carry over to this one.
        item.localCloudAction.tag = null
        LocalRecordingCloudAction.bind(item.localCloudAction, row.sourceFile)
        // A local-only file whose failure reason the precheck policy treats as a hold counts as
        // held even when localPrecheckReason returned null, so either condition hides the cloud
        // action.
        val localHold = row.sourceFile?.takeIf { it.isLocalOnly && RecordingPrecheckPolicy.isHold(it.failureReason) } != null
        if (holdReason != null || localHold) {
            item.localCloudAction.visibility = View.GONE
            item.localCloudAction.setOnClickListener(null)
        } else if (row.sourceCard != null && row.status == Mr20RecordStatus.FAILED && !row.quotaExhausted) {
            item.localCloudAction.visibility = View.VISIBLE
            item.localCloudAction.setImageResource(R.drawable.ic_recording_cloud_upload)
            item.localCloudAction.contentDescription = item.localCloudAction.context.getString(R.string.retry)
            // The retry click looks the card up in actionCardById at click time, not the row
            // captured at bind time, and does nothing while multi-select mode is on.
            item.localCloudAction.setOnClickListener {
                if (!selection.selectionMode) {
                    actionCardById[row.id]?.let { card -> onRetryRecording?.invoke(card) }
                }
            }
        }
        // The network state is read once per bind and shared by the title and detail labels, so
        // both reflect the same snapshot.
        val networkOnline = NetworkManager.getInstance(context).apiNetworkAvailable.value
        // A source file in status 2 shows its details unclipped.
        val fullDetails = row.sourceFile?.status == 2
        item.leftImg.setImageResource(R.mipmap.box_audio_card_icon)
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
        RecordingTitleProjection.bind(
            item.cardTitle,
            row.sourceCard.takeIf { !row.quotaExhausted && row.sourceFile == null },
        )
        item.cardDetails.text =
            when {
                row.quotaExhausted -> QuotaResetDate.transcriptionExhausted(context)
                holdReason != null ->
                    context.getString(
                        if (holdReason == "LOCAL_SHORT_RECORDING_HELD") {
                            // Only the exact hold reason "LOCAL_SHORT_RECORDING_HELD" gets the
                            // short-recording text; any other non-null hold reason falls through
                            // to the no-speech message.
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
        // The stage is always cleared first so a recycled view does not keep a stage from an
        // earlier binding.
        item.cardDetails.clearProcessingStage()
        // The processing stage is drawn only for a pure cloud card still processing; a local file,
        // phone hold, precheck hold or exhausted quota each owns the details text and must not be
        // overdrawn.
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
        // The global preview card is suppressed while a precheck hold message is shown, so the
        // hold text stays visible.
        RecordingTitleProjection.bindPreview(item.cardDetails, row.getGlobalPreviewCard().takeIf { holdReason == null })
        // Quota-exhausted text and fully-detailed source files may run to any length; everything
        // else is clipped to two lines with an end ellipsis.
        item.cardDetails.maxLines = if (row.quotaExhausted || fullDetails) Int.MAX_VALUE else 2
        item.cardDetails.ellipsize = if (row.quotaExhausted || fullDetails) null else TextUtils.TruncateAt.END
        // Visibility is decided after all text binding, so an empty digest or an empty detail
        // label hides the line entirely.
        item.cardDetails.isVisible = !item.cardDetails.text.isNullOrBlank()
        val zoneId = ZoneId.systemDefault()
        val now = Instant.now()
        val displayedAt =
            when {
                // The time source follows the same priority as the title: cloud card, then local
                // file, then the row's own time only when timeKnown is set.
                row.sourceCard != null -> homeCloudRecordingEpoch(row.sourceCard, now, zoneId)?.let { Instant.ofEpochMilli(it).atZone(zoneId) }
                row.sourceFile != null -> homeLocalRecordingEpoch(row.sourceFile, now, zoneId)?.let { Instant.ofEpochMilli(it).atZone(zoneId) }
                else -> row.recordedAt.takeIf { row.timeKnown }?.atZone(zoneId)
            }
        item.cardTime.text = displayedAt?.let { formatHomeRecordingDate(context, it) }
        // A phone hold never shows the time field, because its time is moved into the title
        // instead.
        item.cardTime.isVisible = displayedAt != null && row.localPhoneHold == null
        // A phone-held row shows its timestamp as the title when one is known, and reuses the
        // cloud-action button as a delete button, which stays hidden during selection mode.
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
        item.root.bindRecordingSource(row.homeRecordingSource)
    }

    /**
     * A phone hold is always reported as APP; otherwise the wire value from the cloud card wins
     * over the local file's device type, and null when neither maps.
     */
    private val Mr20RecordUi.homeRecordingSource: RecordingSource?
        get() =
            takeIf { it.localPhoneHold != null }
                ?.run { RecordingSource.APP }
                ?: RecordingSource.fromWire(sourceCard?.recordingSource)
                ?: RecordingSource.fromDeviceType(sourceFile?.sourceDeviceType)

    private fun bindRowRecordingMode(
        view: View,
        row: Mr20RecordUi,
    ) {
        // Smart and manual mode badges apply only to BAND recordings; any other source clears the
        // badge.
        val mode = row.mode.takeIf { row.homeRecordingSource == RecordingSource.BAND }
        val presentation =
            when (mode) {
                Mr20RecordingMode.SMART -> RecordingModePresentation.SMART
                Mr20RecordingMode.MANUAL -> RecordingModePresentation.MANUAL
                null -> null
            }
        view.bindRecordingMode(presentation)
    }

    private fun withCardActions(
        view: View,
        row: Mr20RecordUi,
    ): View {
        // Each wrapped card registers a selection refresher in selectionViews and is returned as
        // its swipe row, sharing one swipe scope so only one row is revealed at a time.
        val container = Mr20SelectableCard(view, recordingSwipeScope)
        selectionViews += bindCardActions(container, row)
        return container.swipeRow
    }

    /**
     * Rows get actions only in live mode. A cloud card that can open the action menu takes
     * precedence; a local file is a target only when the row has no cloud card at all.
     */
    private fun target(row: Mr20RecordUi): RowTarget? {
        if (!live) return null
        val card = actionCardById[row.id]?.takeIf { HomeCardActionEligibility.canOpenActionsMenu(it) }
        if (card != null) return RowTarget.Cloud(card)
        return row.sourceFile
            ?.takeIf { row.sourceCard == null && HomeCardActionEligibility.canManageLocalRecording(it) }
            ?.let { RowTarget.Local(it) }
    }

    private fun deleteLocal(
        row: Mr20RecordUi,
        file: CardFileInfoEntity,
        restore: () -> Unit,
    ) {
        localActions.confirmDelete(
            file,
            {
                // The row id is added to localDeleting before rendering so the row drops out of
                // the list at once; preserveDayOffset keeps the current day in view.
                localDeleting += row.id
                render(restoreScroll = false, preserveDayOffset = true)
            },
        ) { deleted ->
            // The row is brought back when the delete did not go through.
            if (!deleted) {
                // On a failed delete the id is removed and restore() runs before the re-render, so
                // the row comes back with its swipe state reset.
                localDeleting -= row.id
                restore()
                render(restoreScroll = false, preserveDayOffset = true)
            }
        }
    }
}
