/*
 * Persists a single reporter State as JSON under one key in private preferences. read decodes it
 * and discards any state whose fields fail the checks. write stores a state, or clears the key
 * when given null, and confirms the result by reading it back.
 */
package com.bravavio.aiows.android.common.clientstatus

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import java.time.Instant

internal class ClientStatusStore(context: Context) : ClientStatusReporter.Persistence {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("client_status_v1", Context.MODE_PRIVATE)
    private val gson = Gson()

    override fun read(): ClientStatusReporter.State? = runCatching {
        // A missing key makes fromJson return null, so read yields null.
        gson.fromJson(prefs.getString("latest", null), ClientStatusReporter.State::class.java)?.takeIf {
            it.owner.environment.isNotBlank() &&
                it.owner.fingerprint.isNotBlank() &&
                it.owner.generation >= 0 &&
                it.revision >= 0 &&
                it.generation >= 0 &&
                it.lastAttemptAt >= 0 &&
                it.lastForegroundAt?.let { value -> runCatching { Instant.parse(value) }.isSuccess } != false
        }
    }.getOrNull()

    override fun write(state: ClientStatusReporter.State?): Boolean = runCatching {
        val encoded = state?.let { gson.toJson(it) }
        // The synchronous commit is followed by a read-back, so true means the stored value equals
        // what was encoded; for null, both sides are null.
        prefs.edit().putString("latest", encoded).commit() &&
            prefs.getString("latest", null) == encoded
    }.getOrDefault(false)
}
