package com.bravavio.aiows.android.home.cache

import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * Unified chat channel storage - single SharedPreferencesUtil-backed store.
 */
object ChatChannelStore {

    private const val PREF_KEY = "chat_channel_id_default"

    /**
     * An empty stored value is treated as absent, so put("") reads back as null.
     */
    fun get(): String? {
        val v = SharedPreferencesUtil.getString(PREF_KEY)
        return if (v.isNotEmpty()) v else null
    }

    fun put(channelId: String) {
        SharedPreferencesUtil.putString(PREF_KEY, channelId)
    }

    fun clear() {
        SharedPreferencesUtil.removeKey(PREF_KEY)
    }

    /**
     * Synchronously clear and post-verify the channel marker; throws if the key
     * is still observable after the clear. Used on account-switch invalidation.
     */
    fun clearForAccountSwitch() {
        // The removal is committed synchronously, so a failed write is reported here instead of
        // being lost.
        if (!SharedPreferencesUtil.removeKeySync(PREF_KEY)) {
            throw IllegalStateException("chat channel clear commit failed")
        }
        // The key is read again after the commit so the caller only continues once the channel is
        // really gone.
        if (get() != null) throw IllegalStateException("chat channel still present after clear")
    }

}
