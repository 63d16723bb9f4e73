/*
 * Fetches a meeting card's translation from the API and reconciles it with a checkpoint store.
 * read first asks for metadata only, and complete either reuses a cached full snapshot that
 * matches that metadata or fetches the full snapshot pinned to the job id. request submits a new
 * job once consent and operation registration pass, and shares one in-flight coroutine per queue
 * key across all instances. Account ownership is checked around network calls, and every result
 * goes through storeSnapshot with a sequence taken before the call.
 */
package com.bravavio.aiows.android.trans.translation

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.MutationAuthorization
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.io.IOException

internal class MeetingTranslationRemote(
    private val cardId: String,
    private val token: AccountEpochToken,
    private val store: TranslationCheckpointStore
) : TranslationRemote {

    /**
     * Aborts with an IOException once the store no longer reports the current account, so results
     * fetched for another owner are never returned.
     */
    private fun checkOwner() { if (!store.accountCurrent()) throw IOException("Translation owner changed") }

    private fun unwrap(envelope: TranslationEnvelope): TranslationSnapshot {
        if (!envelope.success || envelope.data == null) throw IOException("Translation unavailable")
        return envelope.data
    }

    private suspend fun fetch(intent: TranslationIntent?, metadataOnly: Boolean): TranslationSnapshot {
        checkOwner()
        // The scope defaults to "all" and a request id is sent only when there is no job id; a
        // null intent sends no target, job or request id.
        val snapshot = unwrap(ApiClient.getApiService().getMeetingTranslation(
            cardId,
            intent?.target,
            intent?.scope ?: "all",
            intent?.jobId,
            if (intent?.jobId == null) intent?.requestId else null,
            metadataOnly,
            token
        ))
        checkOwner()
        return snapshot
    }

    private suspend fun complete(
        intent: TranslationIntent?,
        snapshot: TranslationSnapshot
    ): TranslationSnapshot {
        // Only metadata-only snapshots whose job status is ready, failed or stale need completing;
        // a null job fails the set check and is returned unchanged.
        if (!snapshot.metadataOnly || snapshot.job?.status !in setOf("ready", "failed", "stale")) {
            return snapshot
        }
        val metadata = snapshot.job ?: checkNotNull(snapshot.job)
        // The cache key joins language and scope, e.g. "de_all"; the entry is reused only if it is
        // a full snapshot and its versions and job progress all match, so any change in completed
        // nodes forces a refetch.
        store.load().cached["${metadata.targetLanguage}_${metadata.scope}"]?.let { cached ->
            val job = cached.job
            if (
                !cached.metadataOnly &&
                cached.sourceVersion == snapshot.sourceVersion &&
                cached.anchorsVersion == snapshot.anchorsVersion &&
                job != null &&
                job.valid() &&
                job.jobId == metadata.jobId &&
                job.targetLanguage == metadata.targetLanguage &&
                job.scope == metadata.scope &&
                job.sourceVersion == metadata.sourceVersion &&
                job.status == metadata.status &&
                job.completedNodes == metadata.completedNodes &&
                job.totalNodes == metadata.totalNodes
            ) {
                // The cached body keeps its content but takes the fresh enabled flag and language
                // lists from this response.
                return cached.copy(
                    enabled = snapshot.enabled,
                    languages = snapshot.languages,
                    sourceLanguages = snapshot.sourceLanguages
                )
            }
        }
        // Pinning the job id asks for exactly the job the metadata described (with a job id, fetch
        // sends no request id).
        return fetch(
            TranslationIntent(metadata.jobId, metadata.targetLanguage, metadata.scope, metadata.jobId),
            metadataOnly = false
        )
    }

    override suspend fun read(intent: TranslationIntent?): TranslationSnapshot =
        withContext(Dispatchers.IO) {
            // The sequence is read before any network call and passed to storeSnapshot with the
            // result.
            val sequence = store.sequence()
            complete(intent, fetch(intent, metadataOnly = true))
                .let { store.storeSnapshot(intent, it, sequence) }
        }

    override suspend fun request(intent: TranslationIntent): TranslationSnapshot {
        checkOwner()
        // registerOperation runs only after consent is accepted, and either failure throws before
        // anything is submitted.
        if (!AiConsentGate.isAccepted() || !store.registerOperation(intent)) {
            throw IOException("Translation not authorized")
        }
        val key = store.queueKey(intent)
        // Requests sharing a queue key join the one still in flight
        return synchronized(submissions) {
            val active = submissions[key]?.takeIf { it.isActive }
                ?: ownedScope.async<TranslationSnapshot> {
                    val sequence = store.sequence()
                    checkOwner()
                    // Consent is checked again here because the task may start after the caller's
                    // check.
                    if (!AiConsentGate.isAccepted()) throw IOException("Translation not authorized")
                    val envelope = ApiClient.getApiService().requestMeetingTranslation(
                        cardId,
                        mapOf(
                            "client_request_id" to intent.requestId,
                            "target_language" to intent.target,
                            "scope" to intent.scope,
                            "retry" to intent.retryFailed
                        ),
                        token,
                        MutationAuthorization {
                            // The account and consent check is handed over as a lambda, so the API
                            // client can evaluate it again.
                            store.accountCurrent() && AiConsentGate.isAccepted()
                        }
                    )
                    unwrap(envelope)
                        .also { checkOwner() }
                        .let { complete(intent, it) }
                        .let { store.storeSnapshot(intent, it, sequence) }
                }.also { task ->
                    submissions[key] = task
                    task.invokeOnCompletion {
                        synchronized(submissions) {
                            // The identity check removes only this task, so a newer submission
                            // under the same key is not dropped.
                            if (submissions[key] === task) submissions.remove(key)
                        }
                    }
                }
            // The deferred is returned out of the lock before await, so waiting never holds the
            // submissions monitor.
            active
        }.await()
    }

    companion object {
        /**
         * Living in the companion, the scope and map make joining span every instance; the tasks
         * outlive a caller's cancellation, and SupervisorJob stops one failure cancelling the
         * rest.
         */
        private val ownedScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val submissions = mutableMapOf<String, Deferred<TranslationSnapshot>>()
    }
}
