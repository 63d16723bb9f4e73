/*
 * Hands the account-switch stop to FileSyncService, and the caller suspends until that call
 * returns.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.box.filesync.FileSyncService

internal suspend fun stopFileSyncService(appContext: Context) {
    FileSyncService.stopAndAwaitForAccountSwitch(appContext)
}
