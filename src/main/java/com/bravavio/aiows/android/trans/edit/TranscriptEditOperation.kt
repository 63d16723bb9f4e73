/*
 * Submits transcript segment edits and confirms the server applied exactly them. save either posts
 * directly or, when recovering, first queries the operation id and posts only if nothing was
 * applied at the base version. Every response must echo the context's ids and versions; anything
 * unproven surfaces as TranscriptEditUnconfirmed, not success. The current callback is checked
 * before and after each request so a changed account fails the chain.
 */
package com.bravavio.aiows.android.trans.edit

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiService
import io.reactivex.rxjava3.core.Single
import retrofit2.HttpException

object TranscriptEditOperation {
    fun save(
        api: ApiService,
        cardId: String,
        context: TranscriptEditContext,
        edits: List<EditorTextSubmission>,
        owner: AccountEpochToken,
        recovering: Boolean,
        current: () -> Boolean,
    ): Single<TranscriptEditReceipt> = if (recovering) {
        // Only Retryable leads to a fresh post; a source change passes through, and any other
        // failure, including a failed account check, becomes Unconfirmed.
        saveQuery(current, api, cardId, context, owner, edits).onErrorResumeNext {
            when (it) {
                is TranscriptEditRetryable -> savePost(current, context, edits, api, cardId, owner)
                is EditorSourceChanged -> Single.error(it)
                else -> Single.error(TranscriptEditUnconfirmed())
            }
        }
    } else savePost(current, context, edits, api, cardId, owner)

    private fun savePost(
        current: () -> Boolean,
        context: TranscriptEditContext,
        edits: List<EditorTextSubmission>,
        api: ApiService,
        cardId: String,
        owner: AccountEpochToken,
    ): Single<TranscriptEditReceipt> = Single.defer {
        // Runs inside defer, so the check happens at subscription time rather than when the Single
        // is built.
        check(current()) { "Account changed" }
        // The same operation id is what saveQuery later looks up to learn this submission's
        // outcome.
        val body = mapOf("raw_transcript_id" to context.rawId, "base_version" to context.baseVersion, "operation_id" to context.operationId, "segments" to edits.map { mapOf("begin_time" to it.startMs, "segment" to it.originalText, "text" to it.body) })
        api.patchTranscriptEdit(cardId, body, owner).flatMap { response ->
            check(current()) { "Account changed" }
            val receipt = response.data
            // Every echoed field must match and updated must equal the edit count, e.g. 3 edits
            // with updated = 2 fail; editVersion must be non-blank and equal currentVersion.
            if (response.success == true && receipt?.operationId == context.operationId && receipt.rawId == context.rawId && receipt.baseVersion == context.baseVersion && receipt.status == "applied" && receipt.updated == edits.size && !receipt.editVersion.isNullOrBlank() && receipt.editVersion == receipt.currentVersion) {
                Single.just(receipt)
            } else Single.error(TranscriptEditUnconfirmed())
        }.onErrorResumeNext { error ->
            val status = (error as? HttpException)?.code()
            when {
                // Errors raised in the flatMap above also reach this block, with a null status.
                status == 409 || status == 403 -> Single.error(EditorSourceChanged())
                status == 404 || status == 501 -> Single.error(TranscriptEditUnavailable())
                // 408, other 5xx, non-HTTP errors and the Unconfirmed or account-check failures
                // from above all fall through to the query.
                status in 400..499 && status != 408 -> Single.error(error)
                // Outcome unknown: ask the server whether the operation was applied
                else -> saveQuery(current, api, cardId, context, owner, edits).onErrorResumeNext {
                    // Retryable is passed to the caller here instead of triggering another post.
                    if (it is TranscriptEditRetryable || it is EditorSourceChanged) Single.error(it) else Single.error(TranscriptEditUnconfirmed())
                }
            }
        }
    }

    private fun saveQuery(
        current: () -> Boolean,
        api: ApiService,
        cardId: String,
        context: TranscriptEditContext,
        owner: AccountEpochToken,
        edits: List<EditorTextSubmission>,
    ): Single<TranscriptEditReceipt> = Single.defer {
        check(current()) { "Account changed" }
        api.getTranscriptEditOperation(cardId, context.operationId, owner).flatMap { response ->
            check(current()) { "Account changed" }
            val receipt = response.data
            // A mismatched operation or raw id is unconfirmed; not_found at the base version means
            // nothing was applied and retrying is allowed, while not_found at another version or
            // any other status counts as a source change.
            if (response.success != true || receipt?.operationId != context.operationId || receipt.rawId != context.rawId) Single.error(TranscriptEditUnconfirmed())
            else if (receipt.status == "applied") {
                // An applied record counts only with the same edit count, base version and a
                // settled editVersion; otherwise another write is assumed.
                if (receipt.updated == edits.size && receipt.baseVersion == context.baseVersion && !receipt.editVersion.isNullOrBlank() && receipt.editVersion == receipt.currentVersion) Single.just(receipt)
                else Single.error(EditorSourceChanged())
            } else if (receipt.status == "not_found" && receipt.currentVersion == context.baseVersion) Single.error(TranscriptEditRetryable())
            else Single.error(EditorSourceChanged())
        }
    }
}
