/*
 * Runs until its scope is cancelled: it traces the radio every second and emits a pipe sample on
 * every fifth second.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.pipeMonitor(
    session: Mr20WifiImportTransport.ActiveSession,
) {
    var seconds = 0
    while (isActive) {
        delay(1_000L)
        session.traceRadio()
        // Incrementing before the check puts the first sample at second 5, then 10, rather than at
        // second 0.
        seconds++
        if (seconds % 5 == 0) session.emitPipe("sample")
    }
}
