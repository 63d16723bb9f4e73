/*
 * Fills in a transcript for export when the cached content lacks one, by refetching the card and
 * its raw transcript from the API. After each network step, the account epoch token must still be
 * current, or a CancellationException is thrown. Each card must match the original card id and the
 * owner fingerprint. Raw segments become export rows, with speaker names resolved through
 * ExportContentResolver. The result is that resolver's content for the fetched card with its
 * transcript replaced.
 */
package com.bravavio.aiows.android.trans.export

import android.content.Context

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.effectiveSpeakerId
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.speaker.toSpeakerJudgment

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.rx3.await

internal object ExportTranscriptRecovery {
    suspend fun resolve(
        context: Context,
        original: CardVo,
        cached: ExportContent,
        owner: AccountEpochToken,
    ): ExportContent {
        // Cached content that already has a transcript is returned without any network call.
        if (cached.hasContent(ExportContentKind.TRANSCRIPT)) {
            return cached
        }

        requireOwner(context, owner)
        // The card being exported must itself belong to the current account.
        requireCard(original, owner, context, original)

        val cardResponse = ApiClient.apiService
            .getCard(original.card_id, owner)
            .timeout(15, TimeUnit.SECONDS)
            .await()
        requireOwner(context, owner)

        if (!cardResponse.success) {
            throw IllegalStateException(context.getString(R.string.export_card_unavailable))
        }

        val card = cardResponse.data
        requireCard(original, owner, context, card)

        // With no usable raw transcript id, only the fetched card is resolved, so the export may
        // still lack a transcript.
        val rawTranscriptId = card.payload.links
            ?.rawTranscriptId
            ?.takeIf { it.isNotBlank() }
            ?: return ExportContentResolver.resolve(context, card)

        val rawResponse = ApiClient.apiService
            .getRawTranscripts(rawTranscriptId, owner)
            .timeout(15, TimeUnit.SECONDS)
            .await()
        requireOwner(context, owner)

        val transcript = rawResponse.data
        // The raw transcript must echo the requested id and point back to this card and its user.
        // Any mismatch or failed response is reported as card unavailable.
        if (
            rawResponse.success != true ||
            transcript == null ||
            transcript.rawTranscriptId != rawTranscriptId ||
            transcript.resultingCardId != card.card_id ||
            transcript.userId != card.user_id
        ) {
            throw IllegalStateException(context.getString(R.string.export_card_unavailable))
        }

        // Judgments from the card are added last, so where a speaker id appears in both maps the
        // card's judgment wins.
        val judgments = transcript.speakers.orEmpty()
            .mapValues { (_, speaker) -> speaker.toSpeakerJudgment() } +
            ExportContentResolver.judgmentsOf(card)

        // Non-final segments are dropped, and a null isFinal counts as final. The rest are sorted
        // by startMs, falling back to beginTime and then 0.
        val segments = transcript.segments.orEmpty()
            .filter { it.isFinal != false }
            .sortedBy { segment -> segment.startMs ?: segment.beginTime ?: 0L }
            .map { segment ->
                val speakerId = segment.effectiveSpeakerId
                ExportTranscriptSegment(
                    startMs = segment.startMs ?: segment.beginTime ?: 0L,
                    speaker = ExportContentResolver.speakerDisplayName(
                        context = context,
                        name = segment.speakerName
                            ?: speakerId?.let { transcript.speakers?.get(it)?.name },
                        speakerId = speakerId,
                        judgments = judgments,
                    ),
                    text = segment.content.orEmpty(),
                )
            }

        requireOwner(context, owner)
        return ExportContentResolver.resolve(context, card).copy(transcript = segments)
    }

    private fun requireOwner(context: Context, token: AccountEpochToken) {
        if (!RecordingAudioSource.isCurrent(context, token)) {
            throw CancellationException("Account changed")
        }
    }

    private fun requireCard(
        original: CardVo,
        token: AccountEpochToken,
        context: Context,
        card: CardVo,
    ) {
        // A missing or blank user id rejects the card, since there is no owner fingerprint to
        // compare.
        val ownerId = card.user_id
        if (
            card.card_id != original.card_id ||
            ownerId.isNullOrBlank() ||
            AccountEpochGates.fingerprintFor(ownerId) != token.ownerFingerprint
        ) {
            throw IllegalStateException(context.getString(R.string.export_card_unavailable))
        }
    }
}
