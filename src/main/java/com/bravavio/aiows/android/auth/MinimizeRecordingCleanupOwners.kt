/*
 * Calls Mr20ExplicitReimports.minimizeDeletedBeforeCleanup once for each address in the set, using
 * the same context and previousUserId for every call.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.filesync.Mr20ExplicitReimports

internal fun minimizeRecordingCleanupOwners(
    recordingCleanupOwners: Set<String>,
    appContext: Context,
    previousUserId: String?,
) {
    // An empty set makes no calls, and a null previousUserId is passed through unchanged.
    recordingCleanupOwners.forEach { address ->
        Mr20ExplicitReimports.minimizeDeletedBeforeCleanup(appContext, address, previousUserId)
    }
}
