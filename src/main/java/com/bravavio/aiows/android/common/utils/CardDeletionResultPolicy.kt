package com.bravavio.aiows.android.common.utils

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal object CardDeletionResultPolicy {
    class PreparationFailed(cause: Exception) : Exception(cause)

    suspend fun <T> requestAfterPreparation(
        prepare: suspend () -> Unit,
        request: suspend () -> T,
    ): T {
        // Cancellation must stay cancellation, while ordinary preparation
        // exceptions show the request was not attempted.
        try {
            // A failure here means the request never ran, so the caller can treat it as a plain
            // failure.
            prepare()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            throw PreparationFailed(failure)
        }
        /**
         * Cancellation arriving between preparation and request stops before anything is sent.
         */
        coroutineContext.ensureActive()
        return request()
    }

    fun unconfirmedAfterRequest(
        httpStatus: Int?,
        receivedRejection: Boolean = false,
    ): Boolean {
        // Only an explicit rejection or a definitive 4xx status (other than
        // 404, 408 and 499) counts as a normal failure; anything else leaves
        // the server outcome unknown.
        if (receivedRejection) return false
        // Example: 403 gives false (a plain failure), while 404, 500 or no status give true.
        return httpStatus == null ||
            httpStatus !in 400..499 ||
            httpStatus == 404 ||
            httpStatus == 408 ||
            httpStatus == 499
    }

    /**
     * Results marked unconfirmed are counted as unconfirmed, never as failed. Items with no result
     * count as skipped, floored at zero when results outnumber total.
     */
    fun counts(results: List<CardDeletionHelper.BatchItemResult>, total: Int): Counts =
        Counts(
            succeeded = results.count { it.movedToTrash },
            failed = results.count { !it.movedToTrash && !it.unconfirmed },
            skipped = (total - results.size).coerceAtLeast(0),
            unconfirmed = results.count { it.unconfirmed },
        )

    data class Counts(
        val succeeded: Int,
        val failed: Int,
        val skipped: Int,
        val unconfirmed: Int,
    )
}
