/*
 * Runs a discard action with a 30-second limit; a timeout, a false result or an ordinary exception
 * all yield false.
 */
package com.bravavio.aiows.android.upload

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun safeDiscard(action: suspend () -> Boolean): Boolean {
    return try {
        withTimeoutOrNull(30_000L) { action() } == true
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates.
        throw exception
    } catch (exception: Exception) {
        false
    }
}
