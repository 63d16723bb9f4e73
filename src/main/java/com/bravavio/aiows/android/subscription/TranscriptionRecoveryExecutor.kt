package com.bravavio.aiows.android.subscription

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.home.adapter.HomeAudioTranscriptionStatus
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviewLedger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive

/**
 * Retries the transcription of one card that was held back by quota: reads the card, stops when
 * the recording awaits review, then sends the best source it has (a cloud object, a transcript, or
 * a local file queued for upload). Every step runs only while [sessionPermits] holds.
 */
class TranscriptionRecoveryExecutor(
    private val sessionPermits: () -> Boolean,
    private val readCard: suspend (String) -> CardVo?,
    private val resolve: suspend (CardVo) -> Source,
    private val bindCloud: suspend (CardVo, Source.Cloud) -> Reply,
    private val submitTranscript: suspend (CardVo, Source.Transcript) -> Reply,
    private val enqueueLocal: suspend (CardVo, Source.Local) -> Boolean,
    private val acknowledged: suspend (CardVo, Boolean) -> Unit,
    private val classifyFailure: (Throwable) -> QuotaRecoveryPolicy.ReleaseOutcome,
    private val requiresConfirmation: suspend (CardVo) -> Boolean,
) {

    /** Where the card's audio or text can be had again. */
    sealed class Source {
        data class Cloud(val objectKey: String, val size: Long, val recordingSource: Int?) : Source()
        data class Local(val path: String, val recordingSource: Int?) : Source()
        data class Transcript(val segments: List<Map<String, Any?>>, val recordingSource: Int?) : Source()
        object Missing : Source()
        object Unavailable : Source()
    }

    /** The server's answer to a bind or transcript submission. */
    data class Reply(
        val outcome: QuotaRecoveryPolicy.ReleaseOutcome,
        val alreadyCompleted: Boolean = false,
    )

    suspend fun retry(id: String): QuotaRecoveryPolicy.ReleaseOutcome = try {
        run {
            if (!permitted()) return@run QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE
            val card = readCard(id) ?: return@run QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE
            // A recording that awaits review is never resubmitted from here.
            if (requiresConfirmation(card)) return@run QuotaRecoveryPolicy.ReleaseOutcome.CONSENT_REQUIRED
            val source = resolve(card)
            if (!permitted()) return@run QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE
            when (source) {
                is Source.Cloud -> settle(card, bindCloud(card, source))
                is Source.Transcript -> settle(card, submitTranscript(card, source))
                is Source.Local -> if (enqueueLocal(card, source)) {
                    acknowledged(card, false)
                    QuotaRecoveryPolicy.ReleaseOutcome.QUEUED_LOCALLY
                } else {
                    QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE
                }
                Source.Missing, Source.Unavailable -> QuotaRecoveryPolicy.ReleaseOutcome.NO_RECOVERY_SOURCE
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        classifyFailure(e)
    }

    private suspend fun permitted(): Boolean {
        coroutineContext.ensureActive()
        return sessionPermits()
    }

    /** Only a success is acknowledged; the flag tells whether the server had already finished it. */
    private suspend fun settle(card: CardVo, reply: Reply): QuotaRecoveryPolicy.ReleaseOutcome {
        if (reply.outcome == QuotaRecoveryPolicy.ReleaseOutcome.SUCCEEDED) acknowledged(card, reply.alreadyCompleted)
        return reply.outcome
    }

    companion object {
        /** The server marks a card awaiting long-recording review through its task status. */
        fun serverRequiresConfirmation(card: CardVo): Boolean =
            HomeAudioTranscriptionStatus.isAwaitingReview(
                card.payload.temp?.meetingTaskStatus,
                card.payload.temp?.meetingTaskStatusText,
            )

        /**
         * True when the review ledger holds a live, unapproved entry for this card or for any of its
         * device files.
         */
        fun durableConfirmationRequired(
            ledger: LongRecordingReviewLedger,
            ownerFingerprint: String,
            cardId: String,
            deviceFileKeys: Set<String>,
        ): Boolean = ledger.entries(ownerFingerprint).any { entry ->
            !entry.discarded && !entry.restored && !entry.approved &&
                (entry.cardId == cardId || entry.deviceFileKeys.any { it in deviceFileKeys })
        }
    }
}
