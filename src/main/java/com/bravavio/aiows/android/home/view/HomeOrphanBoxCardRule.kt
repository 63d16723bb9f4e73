/*
 * Rules for a recording file kept on the phone: whether it gets its own home card, whether a cloud
 * card already stands for it, and which string resource labels its state. Both cloud checks
 * require a non-blank card owner whose fingerprint equals the file's ownerFingerprint and a source
 * error that is not terminal. They also require matchesSource, which links the file and card by
 * card id or device file key. statusLabel maps flags and the numeric status to a short label, and
 * detailLabel handles a few extra cases before falling back to it.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewPolicy
import com.bravavio.aiows.android.upload.UploadFailureKind
import com.bravavio.aiows.android.upload.UploadFailurePresentation

internal object HomeOrphanBoxCardRule {
    /**
     * Since && binds tighter than ||, a null source type passes only when includeLegacy is true.
     * With the default sources {1}, type 1 passes, and type 2 fails even if the file is
     * local-only.
     */
    fun shouldShow(
        file: CardFileInfoEntity,
        sources: Set<Int?> = setOf(1),
        includeLegacy: Boolean = true
    ): Boolean = (file.sourceDeviceType in sources || includeLegacy && file.sourceDeviceType == null) &&
        (file.isLocalOnly || file.cardId.isNullOrBlank() && file.isPendingBoxUpload())

    fun representedByCloudCard(
        file: CardFileInfoEntity,
        card: CardVo,
        independentImport: Boolean = false
    ): Boolean {
        val owner = card.user_id
        // An independent import is never treated as represented by a cloud card. Otherwise any one
        // of these is enough: an audio ref, a completed transcript, or a no-speech task failure.
        return !independentImport &&
            !owner.isNullOrBlank() &&
            file.ownerFingerprint == AccountEpochGates.fingerprintFor(owner) &&
            !RecordingSourceFailure.isTerminal(file.recordingSourceErrorCode) &&
            (
                card.payload.info?.audioRef != null ||
                    hasCompletedCloudTranscript(file, card) ||
                    HomeAudioTranscriptionStatus.isNoSpeechFailure(
                        card.payload.temp?.meetingTaskStatus,
                        card.payload.temp?.meetingTaskStatusText
                    )
                ) &&
            matchesSource(file, card)
    }

    internal fun hasCompletedCloudTranscript(
        file: CardFileInfoEntity,
        card: CardVo,
        independentImport: Boolean = false
    ): Boolean {
        val owner = card.user_id
        // Completed means type "transcript" with meetingTaskStatus 2 and no review still waiting.
        // It is false once the file's cloud card was deleted.
        return !independentImport &&
            !file.hasDeletedCloudCard &&
            !owner.isNullOrBlank() &&
            file.ownerFingerprint == AccountEpochGates.fingerprintFor(owner) &&
            !RecordingSourceFailure.isTerminal(file.recordingSourceErrorCode) &&
            card.type == "transcript" &&
            card.payload.temp?.meetingTaskStatus == 2 &&
            !LongRecordingReviewPolicy.isWaiting(card.payload.temp?.transcriptionReview?.state) &&
            matchesSource(file, card)
    }

    private fun matchesSource(file: CardFileInfoEntity, card: CardVo): Boolean {
        // When the file has a card id, the key match is never tried. A file with cardId "a" does
        // not match card "b" even if their device file keys agree.
        if (!file.cardId.isNullOrBlank()) return file.cardId == card.card_id
        // Blank keys count as absent, so a blank card key never matches a blank file key.
        val key = card.payload.links?.deviceFileKey?.takeIf(String::isNotBlank)
        return key != null && key == file.deviceFileKey
    }

    /**
     * Branch order decides precedence: a deleted cloud card first, then the local-only held
     * reasons, then a terminal source error, then the status code. Unknown status values give
     * null.
     */
    fun statusLabel(file: CardFileInfoEntity, networkAvailable: Boolean = true): Int? = when {
        file.hasDeletedCloudCard -> R.string.device_import_saved_on_phone
        file.isLocalOnly && file.failureReason == "LOCAL_SHORT_RECORDING_HELD" ->
            R.string.recording_precheck_short
        file.isLocalOnly && file.failureReason == "LOCAL_NO_SPEECH_HELD" ->
            R.string.recording_precheck_no_speech
        file.isLocalOnly -> R.string.device_import_saved_on_phone
        RecordingSourceFailure.isTerminal(file.recordingSourceErrorCode) ->
            R.string.box_card_status_upload_failed
        else -> when (file.status) {
            0,
            1 ->
                if (networkAvailable) {
                    R.string.local_card_pending_upload
                } else {
                    R.string.box_card_status_upload_waiting_network
                }
            2 -> R.string.box_card_status_upload_failed
            3,
            4 -> R.string.local_card_creating_card
            5 -> R.string.local_card_create_failed
            else -> null
        }
    }

    fun detailLabel(
        file: CardFileInfoEntity,
        kind: UploadFailureKind,
        retryPaused: Boolean,
        networkAvailable: Boolean
    ): Int? {
        if (file.hasDeletedCloudCard) return R.string.device_import_saved_on_phone
        if (file.isLocalOnly) return statusLabel(file, networkAvailable)
        if (RecordingSourceFailure.isTerminal(file.recordingSourceErrorCode)) {
            return R.string.recording_source_rejected
        }
        // If a cloud-wait presentation exists for the row, its message takes precedence over every
        // status-based label below.
        if (Mr20CloudWaitPresentation.forRow(file, file.ownerFingerprint, networkAvailable) != null) {
            return requireNotNull(
                Mr20CloudWaitPresentation.forRow(file, file.ownerFingerprint, networkAvailable)
            ).message
        }
        if (file.status == 2) {
            // Offline wording is used only when the failure kind is NETWORK. Other kinds go to
            // UploadFailurePresentation even while offline.
            return if (!networkAvailable && kind == UploadFailureKind.NETWORK) {
                R.string.audio_trans_failed_desc_offline
            } else {
                UploadFailurePresentation.detail(kind, retryPaused)
            }
        }
        val busy = intArrayOf(0, 1)
        // Statuses 0 and 1 while offline get this description instead of statusLabel's
        // waiting-network label.
        if (file.status in busy && !networkAvailable) return R.string.audio_trans_desc_offline
        if (file.status == 3 ||
            file.status == 4
        ) {
            return R.string.box_card_status_card_creation_pending
        }
        // What remains is status 0 or 1 online, status 5, or an unknown value. For example, status
        // 5 gives local_card_create_failed and status 9 gives null.
        return statusLabel(file, networkAvailable)
    }
}
