/*
 * Returns a random UUID for this installation, kept in plain private preferences and created on
 * the first call. The method is synchronized so that two concurrent first calls cannot each return
 * a different value.
 */
package com.bravavio.aiows.android.auth

import android.content.Context

import java.io.IOException
import java.util.UUID

object InstallationId {
    private const val PREFS_NAME = "installation_id"
    private const val KEY_ID = "installation_id"

    @Synchronized
    fun get(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_ID, null)?.let { return it }

        val value = UUID.randomUUID().toString()
        // commit writes synchronously, so an unsaved value is never returned, and a failed write
        // throws instead.
        if (!prefs.edit().putString(KEY_ID, value).commit()) {
            prefs.edit().remove(KEY_ID).apply()
            throw IOException("Unable to persist installation identifier")
        }
        return value
    }
}
