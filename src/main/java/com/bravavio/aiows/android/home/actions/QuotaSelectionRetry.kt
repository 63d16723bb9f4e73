/*
 * Runs a quota-recovery retry for one card by building a TranscriptionRecoveryExecutor and feeding
 * it callbacks that use the card repository and the upload manager, then returns its
 * ReleaseOutcome. The executor asks these callbacks to read the card, pick a source, bind cloud
 * audio, resubmit a transcript, queue local audio and decide whether confirmation is needed.
 * resolve picks the source in a fixed order: cloud audio on the card, then local audio, then
 * cached or stored transcript rows, then recovered device audio. permits, which needs AI consent
 * and a current owner for the recording source, is checked before the executor is built, before a
 * local upload is queued, and around the review-ledger read.
 */
package com.bravavio.aiows.android.home.actions

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.MessageCardRequest
import com.bravavio.aiows.android.common.network.TranscriptionQuotaGate
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.phoneRecordingSource
import com.bravavio.aiows.android.common.telemetry.RecordingFlowIds
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.home.data.CardRepository
import com.bravavio.aiows.android.subscription.QuotaRecoveryPolicy
import com.bravavio.aiows.android.subscription.TranscriptionRecoveryExecutor
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.TransDatabaseCache
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import com.bravavio.aiows.android.upload.AudioUploadManager
import java.io.File
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * recoverDeviceAudio returns an object key and size, or null when nothing can be recovered.
 * localDeviceFileKey is only added to the keys used for the durable confirmation check.
 */
internal class QuotaSelectionRetry(
    private val context: Context,
    private val repository: CardRepository,
    private val owner: AccountEpochToken,
    private val recoverDeviceAudio: suspend (cardId: String, deviceFileKey: String?) -> Pair<String, Long>?,
    private val acknowledged: suspend (CardVo, Boolean) -> Unit,
    private val localDeviceFileKey: String? = null,
) {
    private fun permits(): Boolean =
        AiConsentGate.isAccepted() && RecordingAudioSource.isCurrent(context, owner)

    /**
     * Cancellation and permission are checked first, so a denied or cancelled call makes no
     * network request and builds no executor.
     */
    suspend fun retry(id: String): QuotaRecoveryPolicy.ReleaseOutcome {
        coroutineContext.ensureActive()
        if (!permits()) return QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE
        val app = context.applicationContext
        val manager = AudioUploadManager.getInstance(app)
        // A card whose recording source the upload manager has already rejected resolves straight
        // to Missing and skips resolve.
        return TranscriptionRecoveryExecutor(
            sessionPermits = ::permits,
            readCard = { repository.fetchCardRemote(it).takeIf { response -> response.success }?.data },
            resolve = { card ->
                if (manager.hasRecordingSourceRejection(card.card_id)) TranscriptionRecoveryExecutor.Source.Missing
                else resolve(card, manager)
            },
            bindCloud = { card, resource ->
                val response = repository.offlineBindRemote(
                    FileOfflineBindRequest(
                        card.card_id,
                        resource.objectKey,
                        resource.size,
                        null,
                        RecordingFlowIds.ofOrStart(card.card_id),
                        resource.recordingSource,
                    ),
                )
                TranscriptionRecoveryExecutor.Reply(
                    outcome = when {
                        // Awaiting review is tested before success, so a successful bind that is
                        // still awaiting review yields CONSENT_REQUIRED, not SUCCEEDED.
                        response.data?.isAwaitingReview() == true -> QuotaRecoveryPolicy.ReleaseOutcome.CONSENT_REQUIRED
                        response.success && response.data != null -> QuotaRecoveryPolicy.ReleaseOutcome.SUCCEEDED
                        // Quota rejection is judged only from the error code; the first argument
                        // is always null here.
                        TranscriptionQuotaGate.isQuotaRejection(null, response.error?.code) ->
                            QuotaRecoveryPolicy.ReleaseOutcome.QUOTA_STILL_BLOCKED
                        else -> QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE
                    },
                    alreadyCompleted = response.data?.isAlreadyCompleted() == true,
                )
            },
            submitTranscript = { card, transcript ->
                val request = MessageCardRequest(
                    title = null,
                    payload = mapOf("info" to mapOf("final" to true), "transcript_segments" to transcript.segments),
                    recordingSource = transcript.recordingSource,
                )
                val response = repository.resubmitTranscriptRemote(card.card_id, request)
                TranscriptionRecoveryExecutor.Reply(
                    if (response.success) QuotaRecoveryPolicy.ReleaseOutcome.SUCCEEDED
                    else if (TranscriptionQuotaGate.isQuotaRejection(null, response.error?.code)) QuotaRecoveryPolicy.ReleaseOutcome.QUOTA_STILL_BLOCKED
                    else QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE,
                )
            },
            enqueueLocal = { card, local ->
                val task = manager.getTaskByCardId(card.card_id)
                coroutineContext.ensureActive()
                if (!permits()) false else if (task == null) {
                    // With no existing task for the card, a new upload is queued and awaited; its
                    // scope is built from the current coroutine context, so cancelling the caller
                    // also cancels the upload. An existing task is retried by its id instead.
                    manager.enqueueUpload(
                        audioPath = local.path,
                        targetCardId = card.card_id,
                        source = "PHONE_OFFLINE",
                        recordingSource = local.recordingSource,
                        expectedEpoch = owner,
                        ownerScope = CoroutineScope(coroutineContext),
                    ).await()
                } else manager.retryTask(task.taskId)
            },
            acknowledged = acknowledged,
            classifyFailure = {
                if (TranscriptionQuotaGate.classify(it).isQuota()) QuotaRecoveryPolicy.ReleaseOutcome.QUOTA_STILL_BLOCKED
                else QuotaRecoveryPolicy.ReleaseOutcome.OTHER_FAILURE
            },
            requiresConfirmation = { card ->
                TranscriptionRecoveryExecutor.serverRequiresConfirmation(card) ||
                    withContext(Dispatchers.IO) {
                        // The check throws IllegalStateException if consent or the account
                        // changed. It runs again after the ledger read, so a change during the IO
                        // read cannot return a stale answer.
                        check(permits()) { "Recording review account or permission changed" }
                        // This holds the card's own device key and the constructor key; null
                        // entries are dropped when the set is built.
                        val links = listOf(card.payload.links?.deviceFileKey, localDeviceFileKey)
                        // Device keys come from every manifest segment that has one; segments
                        // without a key are skipped.
                        val segments = buildList {
                            card.payload.info?.audioManifest?.segments.orEmpty().mapNotNullTo(this) { it.deviceFileKey }
                        }
                        // The keys form a set, so a link key that matches a segment key is checked
                        // once.
                        TranscriptionRecoveryExecutor.durableConfirmationRequired(
                            ledger = LongRecordingReviews.ledger(context),
                            ownerFingerprint = owner.ownerFingerprint,
                            cardId = card.card_id,
                            deviceFileKeys = (links.filterNotNull() + segments).toSet(),
                        ).also { check(permits()) { "Recording review account or permission changed" } }
                    }
            },
        ).retry(id)
    }

    /**
     * Each step returns as soon as it finds a source. A later step runs only when every earlier
     * one found nothing.
     */
    private suspend fun resolve(card: CardVo, manager: AudioUploadManager): TranscriptionRecoveryExecutor.Source {
        val audio = card.payload.info?.audioRef
        val recordingSource = card.recordingSource
        val task = manager.getTaskByCardId(card.card_id)
        val source = phoneRecordingSource(
            storedSource = task?.recordingSource,
            serverSource = recordingSource,
            uploadType = task?.uploadType,
            recordingSessionId = task?.recordingSessionId,
            hasDeviceEvidence = !card.payload.links?.deviceFileKey.isNullOrBlank() || card.payload.info?.subType == "transcript_box",
        )
        val objectKey = audio?.objectKey?.takeIf { it.isNotBlank() }
        // A null, zero or negative size counts as absent, so a card with a key but size 0 goes on
        // to the local checks.
        val size = audio?.size?.takeIf { it > 0 }
        if (objectKey != null && size != null) return TranscriptionRecoveryExecutor.Source.Cloud(objectKey, size, source)
        // Cards with a recording context are not rebuilt from local audio,
        // the transcript cache or stored transcript rows.
        if (card.payload.info?.recordingContext != null) return TranscriptionRecoveryExecutor.Source.Unavailable
        // The resolved path counts only if it is a regular file longer than zero bytes; a missing
        // or empty file falls through to transcripts.
        RecordingAudioSource.resolveForCard(context, card.card_id, audio, owner, card.updated_at)?.let(::File)
            ?.takeIf { it.isFile && it.length() > 0L }?.let { file ->
                val ownedKey = manager.ownedObjectKey(card.card_id)
                // When the manager already owns an object key for this card, that key is reused
                // with the local file's length instead of uploading the file again.
                return if (ownedKey == null) TranscriptionRecoveryExecutor.Source.Local(file.absolutePath, source)
                else TranscriptionRecoveryExecutor.Source.Cloud(ownedKey, file.length(), source)
            }
        // Cached rows win; the stored card is queried only when the cache has no rows. Both are
        // mapped to the same segment maps, and index is the row's position counting from 0.
        val cached = TransDatabaseCache.getInstance(context.applicationContext).getCardList(card.card_id, card.card_id)
        val transcript = if (cached.isNotEmpty()) cached.mapIndexed { index, item ->
            mapOf("begin_time" to item.beginTime, "time" to item.time, "content" to item.content, "speaker" to item.speaker, "index" to index, "is_final" to item.isFinal, "speaker_name" to item.speakerName)
        } else repository.queryCardById(card.card_id)?.payload?.transcriptSegments.orEmpty()
            .mapIndexed { index, item ->
                mapOf("begin_time" to item.beginTime, "time" to item.time, "content" to item.content, "speaker" to item.speaker, "index" to index, "is_final" to item.isFinal, "speaker_name" to item.speakerName)
            }
        // An empty transcript from both places falls through to device recovery.
        if (transcript.isNotEmpty()) return TranscriptionRecoveryExecutor.Source.Transcript(transcript, source)
        val deviceFileKey = card.payload.links?.deviceFileKey
        val locator = recoverDeviceAudio(card.card_id, deviceFileKey)
        if (locator != null) {
            val (key, size) = locator
            // A recovered locator that is not valid throws rather than returning Missing; for
            // example a key with size 0 raises IOException.
            if (key.isBlank() || size <= 0L) throw IOException("Device audio source is not verified")
            return TranscriptionRecoveryExecutor.Source.Cloud(key, size, source)
        }
        // Missing is returned only when no cloud, local, transcript or device source was found.
        return TranscriptionRecoveryExecutor.Source.Missing
    }
}
