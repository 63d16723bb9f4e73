/*
 * Keeps at most one log request in private shared preferences under one key, stored with its
 * owner. write serializes both with Gson, commits synchronously and reads the value back to
 * confirm it; a failed write makes read return null until a later write succeeds. One lock guards
 * both methods and that flag.
 */
package com.bravavio.aiows.android.common.clientstatus

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.time.Instant

class ClientLogRequestStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("client_status_log_request_v1", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val lock = Any()
    private var failed = false

    // Returns the stored request only if it belongs to this owner and is well-formed.
    fun read(owner: ClientStatusOwner): ClientStatusLogRequest? = synchronized(lock) {
        if (failed) return null
        runCatching {
            val parsed = gson.fromJson(prefs.getString("latest", null), Entry::class.java)?.takeIf { it.owner == owner }?.request
            // Rejects an unknown result, a reportId other than cr_ plus 32 lowercase hex digits,
            // or an unparseable observedAt; any exception also yields null.
            parsed?.takeIf { it.result in setOf("requested", "not_allowed", "not_ready", "failed") && it.reportId.matches(Regex("cr_[0-9a-f]{32}")) && runCatching { Instant.parse(it.observedAt) }.isSuccess }
        }.getOrNull()
    }
    fun write(owner: ClientStatusOwner, request: ClientStatusLogRequest?): Boolean = synchronized(lock) {
        // A null request stores null, which removes the key.
        val written = request?.let { gson.toJson(Entry(owner, it)) }
        val ok = runCatching { prefs.edit().putString("latest", written).commit() && prefs.getString("latest", null) == written }.getOrDefault(false)
        failed = !ok
        ok
    }
    private data class Entry(val owner: ClientStatusOwner, val request: ClientStatusLogRequest)
}
