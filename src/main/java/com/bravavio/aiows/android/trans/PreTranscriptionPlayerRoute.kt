/*
 * Decides which audio player intent, if any, opens a recording before transcription, returning
 * null whenever no player should open. The checks run in a fixed order: the account and card owner
 * first, then the no-speech failure, then local copies, then cloud status gates, then a pending
 * long-recording review lookup, and last the card-based routes. The account captured at the start
 * is passed to the read-only, review and cloud routes. It is checked again after the review
 * lookup.
 */
package com.bravavio.aiows.android.trans

import android.content.Context
import android.content.Intent

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.trans.longrecording.LongRecordingCompletions
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewPolicy
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import com.bravavio.aiows.android.trans.view.AudioPlayV3Activity

object PreTranscriptionPlayerRoute {
    fun intent(
        context: Context,
        cardId: String?,
        card: CardVo? = null,
        local: CardFileInfoEntity? = null,
    ): Intent? {
        // A null captured account ends routing.
        val account = RecordingAudioSource.captureAccount(context) ?: return null
        // The owner check applies only when user_id is non-blank.
        card?.user_id?.takeIf(String::isNotBlank)?.let { owner ->
            if (AccountEpochGates.fingerprintFor(owner) != account.ownerFingerprint) return null
        }
        // A no-speech failure ends routing unless the review state counts as waiting.
        if (
            HomeAudioTranscriptionStatus.isNoSpeechFailure(
                card?.payload?.temp?.meetingTaskStatus,
                card?.payload?.temp?.meetingTaskStatusText,
            ) && !LongRecordingReviewPolicy.isWaiting(card?.payload?.temp?.transcriptionReview?.state)
        ) {
            return null
        }
        // Matching local copies return before the cloud status gates below, so task status 2 and
        // status messages never block them.
        if (local?.isLocalOnly == true && local.ownerFingerprint == account.ownerFingerprint) {
            return AudioPlayV3Activity.newInstance(context, local)
        }
        if (local?.hasDeletedCloudCard == true && local.ownerFingerprint == account.ownerFingerprint) {
            return AudioPlayV3Activity.newInstanceForReadOnlyLocal(context, local, account)
        }
        val taskStatus = card?.payload?.temp?.meetingTaskStatus
        // True when either the status helper or the review policy reports a pending review.
        val reviewPending = HomeAudioTranscriptionStatus.isAwaitingReview(
            taskStatus,
            card?.payload?.temp?.meetingTaskStatusText,
        ) || LongRecordingReviewPolicy.isWaiting(card?.payload?.temp?.transcriptionReview?.state)
        // Task status 2 without a pending review is not routed to a player here.
        if (taskStatus == 2 && !reviewPending) return null
        if (CloudDeviceMeetingPolicy.statusMessage(card?.payload?.temp?.meetingTaskStatusText) != null) return null
        // The local entity's device file key takes precedence over the card's link key.
        val sourceFileKey = local?.deviceFileKey ?: card?.payload?.links?.deviceFileKey
        // An entry matches on owner and on its card id or device file key. Zero matches, more than
        // one match, or a thrown exception all leave this null.
        val reviewEntry = runCatching {
            LongRecordingReviews.pending(context).filter { entry ->
                entry.owner == account.ownerFingerprint &&
                    !entry.retired && !entry.discarded && !entry.restored &&
                    ((!cardId.isNullOrBlank() && entry.cardId == cardId) ||
                        (sourceFileKey != null && sourceFileKey in entry.deviceFileKeys))
            }.singleOrNull()
        }.getOrNull()
        // The account is re-checked after the review lookup, so a change during the lookup yields
        // null.
        if (!RecordingAudioSource.isCurrent(context, account)) return null
        if (reviewEntry != null) {
            // A completed review whose result card is this card suppresses the player. A lookup
            // failure or a different id falls through to the review player.
            runCatching { LongRecordingCompletions.resultCardId(context, account, reviewEntry) }
                .getOrNull()?.takeIf { it == cardId }?.let { return null }
            return AudioPlayV3Activity.newInstanceForLongRecordingReview(
                context,
                reviewEntry.key,
                account,
            )
        }
        // All later routes need a card id.
        if (cardId.isNullOrBlank()) return null
        if (CloudDeviceMeetingPolicy.useLocalDraftPlayer(taskStatus, card?.payload?.info)) {
            // A card with an owner opens with its recording file name and title. Otherwise it
            // opens as a cloud recording.
            if (!card?.user_id.isNullOrBlank()) {
                return AudioPlayV3Activity.newInstanceForCard(
                    context,
                    cardId,
                    card?.payload?.info?.audioRef?.recordingAudioFileName,
                    card?.title,
                )
            }
            return AudioPlayV3Activity.newInstanceForCloudRecording(context, cardId, account, true)
        }
        // The player opens only if a review is pending, the quota is exhausted, or the status is 6
        // with no no-speech failure and no precheck reason. For example, status 6 with no review,
        // quota, no-speech or precheck makes this false and reaches the cloud player.
        if (
            !reviewPending &&
            !HomeAudioTranscriptionStatus.isQuotaExhaustedFailure(
                taskStatus,
                card?.payload?.temp?.meetingTaskStatusText,
            ) &&
            (
                taskStatus != 6 ||
                    HomeAudioTranscriptionStatus.isNoSpeechFailure(
                        taskStatus,
                        card?.payload?.temp?.meetingTaskStatusText,
                    ) ||
                    HomeAudioTranscriptionStatus.localPrecheckReason(
                        taskStatus,
                        card?.payload?.temp?.meetingTaskStatusText,
                    ) != null
                )
        ) return null
        return AudioPlayV3Activity.newInstanceForCloudRecording(context, cardId, account, true)
    }
}
