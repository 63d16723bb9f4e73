/*
 * Records an unresolved recording-cleanup checkpoint in AccountEpochGates, then always fails.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

internal class RecordingCleanupUnresolved(
    private val appContext: Context,
) {
    suspend operator fun invoke() {
        // If the mark returns false, this throws first with its own message.
        check(AccountEpochGates.get(appContext).markRecordingCleanupScopeUnresolved()) {
            "recording cleanup unresolved checkpoint was not saved"
        }
        // Reached only after a successful save, and still throws, so a call never completes
        // normally.
        error("recording cleanup owner/environment unavailable; retained for support recovery")
    }
}
