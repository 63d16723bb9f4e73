package com.bravavio.aiows.android.auth

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the outgoing user's cleanup on the IO dispatcher. */
internal suspend fun cleanupPreviousUserOnIo(appContext: Context, previousUserId: String) {
    // The cleanup does file I/O, so moving it off the caller's dispatcher keeps the caller's
    // thread free.
    withContext(Dispatchers.IO) { clearPreviousUserFiles(appContext, previousUserId) }
}
