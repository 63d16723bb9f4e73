/*
 * Chooses how a failed Home card may be retried, reading its status and status text through
 * HomeAudioTranscriptionStatus. Categories that cannot be retried are checked first and missing
 * consent second, so consent is never requested for a card that cannot be retried.
 */
package com.bravavio.aiows.android.home.adapter

import com.bravavio.aiows.android.home.bean.HomeCardTask

internal object HomeCardRetryRouter {
    /**
     * hasFileSyncLedger is true only when the card carries a cardFileInfoEntity.
     */
    fun route(card: HomeCardTask.Card, consentAccepted: Boolean): HomeCardRetryRoute =
        route(
            meetingTaskStatus = card.cardVo?.payload?.temp?.meetingTaskStatus,
            statusText = card.cardVo?.payload?.temp?.meetingTaskStatusText,
            hasFileSyncLedger = card.cardFileInfoEntity != null,
            consentAccepted = consentAccepted,
        )

    fun route(
        meetingTaskStatus: Int?,
        statusText: String?,
        hasFileSyncLedger: Boolean,
        consentAccepted: Boolean,
    ): HomeCardRetryRoute {
        if (
            HomeAudioTranscriptionStatus.isAwaitingReview(meetingTaskStatus, statusText) ||
            HomeAudioTranscriptionStatus.isSmallAudioRejected(meetingTaskStatus, statusText) ||
            HomeAudioTranscriptionStatus.isNoSpeechFailure(meetingTaskStatus, statusText) ||
            HomeAudioTranscriptionStatus.isPermanentSessionFailure(meetingTaskStatus, statusText)
        ) {
            return HomeCardRetryRoute.NOT_RETRYABLE
        }
        if (!consentAccepted) return HomeCardRetryRoute.CONSENT_REQUIRED
        // A retryable transcription failure goes to PHONE_AI even when a file sync ledger exists.
        // Otherwise a ledger selects DEVICE_FILE_SYNC, and every other case, including a null
        // status, falls back to PHONE_AI.
        return when {
            HomeAudioTranscriptionStatus.isRetryableTranscriptionFailure(meetingTaskStatus, statusText) ->
                HomeCardRetryRoute.PHONE_AI
            hasFileSyncLedger -> HomeCardRetryRoute.DEVICE_FILE_SYNC
            else -> HomeCardRetryRoute.PHONE_AI
        }
    }
}
