/*
 * Keeps the current account's AboutYouBean in memory, mirrored as Gson JSON under one
 * SharedPreferences key. The first get decodes that key once under double-checked locking. Put and
 * both clears replace the value, mark it loaded and write or remove the stored copy, so no later
 * get reloads over them.
 */
package com.bravavio.aiows.android.memory.network

import android.util.Log
import com.google.gson.Gson
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.memory.network.bean.AboutYouBean

/**
 * "关于你"当前账号本机轻量缓存。
 */
object AboutYouCache {

    private const val TAG = "AboutYouCache"
    private const val KEY_ABOUT_YOU_JSON = "about_you_cache_json"

    private val gson: Gson by lazy { Gson() }

    @Volatile
    private var loadedFromDisk = false

    @Volatile
    private var current: AboutYouBean? = null

    fun get(): AboutYouBean? {
        ensureLoaded()
        return current
    }

    @Synchronized
    fun put(value: AboutYouBean?) {
        // Before any load this always writes; after a load it skips only when the new value equals
        // the held one.
        if (loadedFromDisk && current == value) return
        current = value
        loadedFromDisk = true
        if (value == null) {
            SharedPreferencesUtil.removeKey(KEY_ABOUT_YOU_JSON)
        } else {
            SharedPreferencesUtil.putString(KEY_ABOUT_YOU_JSON, gson.toJson(value))
        }
    }

    @Synchronized
    fun clear() {
        current = null
        loadedFromDisk = true
        SharedPreferencesUtil.removeKey(KEY_ABOUT_YOU_JSON)
    }

    @Synchronized
    fun clearForAccountSwitch() {
        current = null
        loadedFromDisk = true
        // Memory is already cleared by the time a failed synchronous commit makes error() throw
        // IllegalStateException.
        if (!SharedPreferencesUtil.removeKeySync(KEY_ABOUT_YOU_JSON)) {
            error("about-you clear commit failed")
        }
    }

    fun hasOnboardedLocally(): Boolean = get()?.hasOnboarded() == true

    private fun ensureLoaded() {
        // The volatile flag is set only after current, so a lock-free reader that sees true also
        // sees the loaded value.
        if (loadedFromDisk) return
        synchronized(this) {
            if (loadedFromDisk) return
            val raw = SharedPreferencesUtil.getString(KEY_ABOUT_YOU_JSON, "")
            current = if (raw.isBlank()) {
                null
            } else {
                // Undecodable JSON logs only its length and a redacted failure, then counts as no
                // cache; the stored text is left in place.
                decode(raw) { t ->
                    Log.w(TAG, "about-you 缓存读不懂,按无缓存处理(len=${raw.length}): ${LogRedact.decodeFailure(t, AboutYouBean::class.java)}")
                }
            }
            loadedFromDisk = true
        }
    }

    internal fun decode(json: String, onCorrupt: (Throwable) -> Unit): AboutYouBean? =
        runCatching { gson.fromJson(json, AboutYouBean::class.java) }
            .onFailure(onCorrupt)
            .getOrNull()

}
