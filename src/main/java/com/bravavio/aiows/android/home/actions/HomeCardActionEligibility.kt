package com.bravavio.aiows.android.home.actions

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.home.adapter.HomeProcessingStage
import com.bravavio.aiows.android.home.adapter.HomeRecordingCleanupPolicy
import com.bravavio.aiows.android.home.bean.HomeCardTask
import com.bravavio.aiows.android.home.data.SampleCards

/**
 * Local/server evidence rules for the card actions menu, export and the
 * first-use guide.
 */
internal object HomeCardActionEligibility {
    const val STATUS_INITIAL = 0
    const val STATUS_TRANSCRIBING_V2 = 1
    const val STATUS_COMPLETED = 2
    const val STATUS_TRANSCRIBING_V3 = 3
    const val STATUS_UPLOAD_FAILED = 5

    /** A row without a session id counts as local evidence when it has a device file key or an audio path. */
    fun hasLocalDeviceEvidence(row: CardFileInfoEntity?): Boolean {
        // Rows with a session id are excluded even when they hold a file key or path.
        return row != null && row.sessionId.isNullOrBlank() &&
            (!row.deviceFileKey.isNullOrBlank() || !row.audioFilePath.isNullOrBlank())
    }

    fun localDeviceFileForCard(
        cardId: String,
        rows: List<CardFileInfoEntity>
    ): CardFileInfoEntity? {
        // When several rows match, the first in list order wins.
        return rows.firstOrNull { it.cardId == cardId && hasLocalDeviceEvidence(it) }
    }

    /**
     * A card with a local file row renders the local pipeline. Once it also has a
     * server card, the row must carry local device evidence and the server must
     * not report a no-speech failure.
     */
    fun shouldRenderLocalPipeline(card: HomeCardTask.Card): Boolean =
        card.cardFileInfoEntity != null && (card.cardVo == null ||
            (hasLocalDeviceEvidence(card.cardFileInfoEntity) &&
                !HomeAudioTranscriptionStatus.isNoSpeechFailure(
                    card.cardVo?.payload?.temp?.meetingTaskStatus,
                    card.cardVo?.payload?.temp?.meetingTaskStatusText
                )))

    /** Local upload or recovery work is in flight, or the local row has not yet reached status 10. */
    fun localUploadActive(card: HomeCardTask.Card): Boolean =
        card.ossUploadInFlight || card.recoveryInFlight ||
            (card.cardFileInfoEntity?.status ?: 10) < 10

    /** Server/task terminal state is present and no longer covered by local upload evidence. */
    fun serverCompleted(card: HomeCardTask.Card): Boolean =
        !card.uploadTerminalFailed && !localUploadActive(card) &&
            HomeProcessingStage.serverCompleted(card.cardVo)

    /** Recording cards, transcript boxes and cards with a local recording row count as audio. */
    fun isAudioCard(card: HomeCardTask.Card): Boolean =
        card.type == 4 ||
            card.cardVo?.payload?.info?.subType == "transcript_box" ||
            card.cardFileInfoEntity != null

    /** Local failure and recovery intent take precedence over the latest server snapshot. */
    fun effectiveMeetingTaskStatus(card: HomeCardTask.Card): Int = when {
        // Recovery outranks upload failure, so a card being recovered reads as transcribing even
        // if its upload failed.
        card.recoveryInFlight -> STATUS_TRANSCRIBING_V3
        // Without a server card or a reported status, the card counts as completed.
        card.uploadTerminalFailed -> STATUS_UPLOAD_FAILED
        else -> card.cardVo?.payload?.temp?.meetingTaskStatus ?: STATUS_COMPLETED
    }

    /**
     * A card is busy while an upload is in flight, its local row is unfinished, or
     * its task is transcribing. An initial status counts as busy while local or
     * server audio exists.
     */
    fun isProcessing(card: HomeCardTask.Card): Boolean =
        card.ossUploadInFlight ||
            (card.cardFileInfoEntity?.status ?: 10) < 10 ||
            when (effectiveMeetingTaskStatus(card)) {
                // An initial status is busy only when audio exists locally or on the server;
                // otherwise the card counts as idle.
                STATUS_INITIAL ->
                    card.cardFileInfoEntity != null ||
                        card.cardVo?.payload?.info?.audioRef?.recordingAudioFileName != null
                STATUS_TRANSCRIBING_V2, STATUS_TRANSCRIBING_V3 -> true
                else -> false
            }

    /**
     * The menu opens for audio cards with a server card id that are either idle
     * or still cancellable on the server.
     */
    fun canOpenActionsMenu(item: HomeCardTask): Boolean {
        // Only card items can open the menu; other task types are rejected here.
        val card = item as? HomeCardTask.Card ?: return false
        // A processing card still opens the menu when the server task can be cancelled, so a
        // running recording can be stopped from it.
        return isAudioCard(card) &&
            !card.cardVo?.card_id.isNullOrBlank() &&
            (!isProcessing(card) ||
                RecordingDeletionPolicy.allowsServerCancellation(
                    effectiveMeetingTaskStatus(card),
                    localUploadActive(card)
                ))
    }

    /** Export needs an openable menu and a card that is no longer processing. */
    fun canExportCard(item: HomeCardTask): Boolean =
        canOpenActionsMenu(item) && !isProcessing(item as HomeCardTask.Card)

    /**
     * Local file management applies only to a saved row without a session id whose
     * cloud card was not deleted, and that is local-only or offered for local cleanup.
     */
    fun canManageLocalRecording(row: CardFileInfoEntity?): Boolean =
        row != null && row.id > 0L && row.sessionId.isNullOrBlank() &&
            !row.hasDeletedCloudCard &&
            (row.isLocalOnly || HomeRecordingCleanupPolicy.localOffered(row))

    /** The first-use action guide targets only completed recording cards that are not samples. */
    fun isFirstGuideTarget(item: HomeCardTask): Boolean {
        if (!canOpenActionsMenu(item)) return false
        val card = item as HomeCardTask.Card
        // Type 4 narrows the guide to recording cards; transcript boxes and local-row cards also
        // pass the audio check but are excluded here.
        return card.type == 4 &&
            effectiveMeetingTaskStatus(card) == STATUS_COMPLETED &&
            !SampleCards.isSample(card)
    }
}
