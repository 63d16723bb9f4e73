/*
 * Suspends the caller until the session's shutSettled await returns.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun Mr20BleImportTransport.ActiveSession.awaitShutSettled() {
    shutSettled.await()
}
