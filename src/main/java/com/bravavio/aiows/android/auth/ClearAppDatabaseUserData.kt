/*
 * Runs the clearUserScopedTables extension on the AppDatabase got from the given context, so it
 * must be called from a coroutine.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.clearUserScopedTables

internal suspend fun clearAppDatabaseUserData(appContext: Context) {
    val database = AppDatabase.getDatabase(appContext)
    database.clearUserScopedTables()
}
