/*
 * Runs AI note requests under a timeout kept apart from caller cancellation, and decides when a
 * generated note should be prepared.
 */
@file:JvmName("AiNoteProjectionRequestsKt")

package com.bravavio.aiows.android.ainote

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException

suspend fun <T> aiNoteRequest(timeoutMillis: Long = 20_000L, request: suspend () -> T): T {
    // Already-cancelled callers fail here before the request starts.
    currentCoroutineContext().ensureActive()
    return try {
        withTimeout(timeoutMillis) { request() }
    } catch (error: TimeoutCancellationException) {
        // A cancelled caller is rethrown as cancellation, only a real timeout becomes AiNoteRequestTimeout.
        currentCoroutineContext().ensureActive()
        throw AiNoteRequestTimeout(error)
    }
}

/**
 * True only for a ready generation not yet requested whose reading is none or stale.
 */
fun shouldPrepareGeneratedNote(ownGenerationStatus: String?, readingStatus: String, alreadyRequested: Boolean): Boolean =
    ownGenerationStatus == "ready" && !alreadyRequested && setOf("none", "stale").contains(readingStatus)
