/*
 * Retries a task commit while it reports PersistFailed, and runs the durable-transfer completion
 * steps one after another in a fixed order.
 */
package com.bravavio.aiows.android.box.filesync

suspend fun applyMr20WifiTaskCommit(
    maxAttempts: Int,
    commit: suspend () -> ImportTaskApplyResult,
): ImportTaskApplyResult {
    require(maxAttempts > 0)
    var lastResult: ImportTaskApplyResult = ImportTaskApplyResult.PersistFailed("not_attempted")
    repeat(maxAttempts) {
        lastResult = commit()
        // Only PersistFailed is retried; once the attempts run out, the last PersistFailed is
        // returned.
        if (lastResult !is ImportTaskApplyResult.PersistFailed) return lastResult
    }
    return lastResult
}

suspend fun completeMr20WifiDurableTransfer(
    markDurableCommitted: () -> Unit,
    closeWifi: suspend () -> Unit,
    markWifiClosed: () -> Unit,
    finalizeTask: suspend () -> Unit,
) {
    markDurableCommitted()
    closeWifi()
    markWifiClosed()
    finalizeTask()
}
