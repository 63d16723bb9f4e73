/*
 * Decides whether a loaded card belongs to the selected player source and whether its meeting task
 * has started; the handoff opens a card only when both hold.
 */
package com.bravavio.aiows.android.trans

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewPolicy

internal object PlayerMeetingHandoffPolicy {
    fun hasStarted(card: CardVo?): Boolean {
        val temp = card?.payload?.temp ?: return false
        // A status of 2 or 3 counts as started only when neither the home status nor the
        // long-recording review policy reports that the card is waiting for review.
        return temp.meetingTaskStatus in setOf(2, 3) &&
            !HomeAudioTranscriptionStatus.isAwaitingReview(temp.meetingTaskStatus, temp.meetingTaskStatusText) &&
            !LongRecordingReviewPolicy.isWaiting(temp.transcriptionReview?.state)
    }

    fun matches(source: PlayerMeetingSource, card: CardVo, ownerFingerprint: String?): Boolean {
        if (source.cardId != card.card_id ||
            source.ownerFingerprint != ownerFingerprint ||
            !hasStarted(card)
        ) return false
        val cardFileKey = card.payload?.links?.deviceFileKey?.takeIf { it.isNotBlank() }
        val selectedFileKey = source.deviceFileKey?.takeIf { it.isNotBlank() }
        // Device file keys are compared only when both are non-blank, so a missing key on either
        // side does not reject the card.
        if (cardFileKey != null && selectedFileKey != null && cardFileKey != selectedFileKey) return false
        val cardObjectKey = card.payload?.info?.audioRef?.objectKey?.takeIf(String::isNotBlank)
        val selectedObjectKey = source.objectKey?.takeIf(String::isNotBlank)
        // Object keys must be equal only when both are non-blank and the card has no session; for
        // example, "a" against a blank key still matches.
        val sessionId = card.payload?.links?.recordingSessionId?.takeIf(String::isNotBlank)
        // With a recording session the object keys are not compared.
        return sessionId != null || cardObjectKey == null || selectedObjectKey == null ||
            cardObjectKey == selectedObjectKey
    }
}
