package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal class Mr20WifiImportTransport(
    private val lifecycle: Mr20ImportLifecycle
) {
    // Sends the close command until the device reports WiFi closed (0); states 1..3 are retried after a short pause.
    private suspend fun ActiveSession.closeResidualWifiClosed(): Boolean {
        while (true) {
            writeCommand("WIFIS_RECOVERY_CLOSED", "YJJ_BLE&WIFIS")
            val state = awaitWifiState()
            if (state == 0) return true
            if (state !in 1..3) return false
            delay(500L)
        }
    }

    /**
     * Commits the partial file as complete on the WiFi end marker, using the authoritative length
     * and the file's SHA-256 hash as the acceptance evidence, and always returns true.
     */
    private suspend fun ActiveSession.commitWithEndMarker(
        session: RecordingSink.Session,
        committed: Ref.ObjectRef<ImportedRecordingEvent?>,
    ): Boolean {
        val acceptance = Mr20PlayableLossAcceptance.endMarker(
            authoritativeLength,
            session.partFile.length(),
            sha256Hex(session.partFile),
            "wifi_end_marker",
            stateMachine.hasDeclaredLength,
            sinkRequest?.currentSourceFact,
        )
        // The commit must happen before the state machine is told, because the committed event is
        // built from this result.
        val result = session.commit(authoritativeLength, acceptance)
        val event = committedEvent(result)
        checkResult(stateMachine.onCommittedKeepingChannel(transferIdentity, event))
        finalizeCommittedTask(event)
        // The event is returned to the caller through the ref so it can be read after this suspend
        // call.
        committed.element = event
        return true
    }

    private suspend fun ActiveSession.applyCommitted(
        event: ImportedRecordingEvent,
    ): ImportTaskApplyResult {
        return lifecycle.onCommitted(event)
    }
}
