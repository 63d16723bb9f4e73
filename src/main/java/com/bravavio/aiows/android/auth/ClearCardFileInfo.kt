/*
 * Calls deleteAll on HeraLedgerDatabase's cardFileInfoEntityDao; it suspends, so it needs a
 * coroutine.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.db.HeraLedgerDatabase

internal suspend fun clearCardFileInfo(appContext: Context) {
    HeraLedgerDatabase.getInstance(appContext).cardFileInfoEntityDao().deleteAll()
}
