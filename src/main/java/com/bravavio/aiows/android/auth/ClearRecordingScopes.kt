/*
 * Clears one Mr20SyncBatches scope per owner, in set iteration order; an empty set does nothing.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.filesync.Mr20SyncBatches

internal class ClearRecordingScopes(
    private val owners: Set<String>,
    private val appContext: Context,
) {
    suspend operator fun invoke() {
        // Each owner id is the scope key.
        owners.forEach { owner -> Mr20SyncBatches.clearScope(appContext, owner) }
    }
}
