@file:JvmName("StoredSessionReadKt")

package com.bravavio.aiows.android.auth.proxy

import com.google.gson.Gson

/**
 * Runs [read] (which reads the stored session blob) and classifies the result as
 * Absent, Present or Unavailable. Exceptions thrown by [read] are caught here.
 */
internal fun readStoredSession(gson: Gson, read: () -> String?): StoredSessionRead {
    return try {
        // read() returns null when nothing is stored.
        val json = read() ?: return StoredSessionRead.Absent
        // A blob that parses to nothing or lacks an idToken/userId is unusable.
        val session = gson.fromJson(json, UserSession::class.java)
        // A blob can parse into an object whose fields are null, so both fields are checked, not
        // just whether the parse succeeded.
        if (session?.idToken.isNullOrBlank() || session?.userId.isNullOrBlank()) {
            StoredSessionRead.Unavailable
        } else {
            StoredSessionRead.Present(session)
        }
    } catch (e: Exception) {
        // Any failure reading or parsing the blob counts as unavailable.
        StoredSessionRead.Unavailable
    }
}
