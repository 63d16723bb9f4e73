/*
 * Reads session events one at a time until this attempt's shutdown control payload arrives (true)
 * or a failed write or a disconnect ends the wait (false); it has no timeout of its own.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.filesync.Mr20BleImportTransport.WireEvent

// Waits for the device's shutdown acknowledgement for the current transfer attempt.
internal suspend fun Mr20BleImportTransport.ActiveSession.awaitConfirmed(): Boolean {
    var event = receiveEvent()
    while (true) {
        when (event) {
            is WireEvent.Control -> if (event.identity.sameAttempt(transferIdentity) &&
                event.payload.contentEquals("YJJ_DEV&SHUT".toByteArray(Charsets.UTF_8))
            ) return true
            is WireEvent.WriteCompleted -> if (!event.success) return false
            is WireEvent.Disconnected -> return false
            else -> Unit
        }
        // Other events, including successful writes, are dropped.
        event = receiveEvent()
    }
}
