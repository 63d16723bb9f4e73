/*
 * Wraps one upload request in a journaled attempt: it gets a fresh attempt id from the
 * cancellation gate, runs the request, turns the response or failure into an outcome, and then
 * settles that outcome through the gate in a finally block. Each journal write goes through
 * commitIfCurrent, so it happens only while current() is true.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.service.PendingPhoneCardJournal
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * By default, commitIfCurrent runs the mutation and returns true only when current() is true;
 * otherwise it skips the mutation and returns false.
 */
internal class PhoneUploadHandoffExecution(
    private val gate: UploadTaskCancellationGate,
    private val journal: PendingPhoneCardJournal,
    private val current: () -> Boolean,
    private val commitIfCurrent: (() -> Unit) -> Boolean =
        { mutation -> if (current()) { mutation(); true } else false },
) {
    suspend fun <T> send(
        task: UploadTaskEntity,
        successOf: (T) -> Boolean,
        errorCodeOf: (T) -> String?,
        httpStatusOf: (T) -> Int? = { null },
        beforeRequest: () -> Unit = {},
        request: suspend () -> T,
    ): T {
        val source = PhoneUploadHandoffSource.of(task)
        val attemptId = UUID.randomUUID().toString()
        // The attempt is written to the journal inside the gate callback; if current() is false
        // the callback throws, so no attempt is recorded under a changed account.
        val started = gate.beginCloudHandoff(task, attemptId) {
            if (!commitIfCurrent { journal.beginUploadAttempt(source, attemptId) }) {
                throw IllegalStateException("Upload handoff account changed")
            }
        }
        // A false result throws before the try block, so nothing is settled for this attempt id.
        if (!started) throw IOException("Original upload is being discarded")
        // Stays UNKNOWN when request() fails with anything other than HttpException.
        var outcome = PhoneUploadHandoffOutcome.UNKNOWN
        var requestReached = false
        try {
            beforeRequest()
            requestReached = true
            val response = request()
            outcome = PhoneUploadHandoffPolicy.response(
                successOf(response),
                errorCodeOf(response),
                httpStatusOf(response),
            )
            return response
        } catch (throwable: Throwable) {
            // A failure inside beforeRequest means request() never ran, so the attempt is marked
            // REJECTED_NO_WRITE.
            if (!requestReached) {
                outcome = PhoneUploadHandoffOutcome.REJECTED_NO_WRITE
            } else if (throwable is HttpException) {
                outcome = PhoneUploadHandoffPolicy.response(
                    false,
                    HttpErrors.peekBusinessCode(throwable),
                    throwable.code(),
                )
            }
            throw throwable
        } finally {
            // NonCancellable lets the settle step run even after the coroutine is cancelled, so
            // the started attempt is not left unsettled.
            withContext(NonCancellable) {
                gate.finishCloudHandoff(attemptId) {
                    commitIfCurrent { journal.settleUploadAttempt(source, attemptId, outcome) }
                }
            }
        }
    }
}
