/*
 * Chooses where a device bind key comes from: a trimmed configured key is used only in debug
 * builds when non-empty and accepted by isValidKey. Otherwise the key is fetched from the API, and
 * an invalid key reports only its length.
 */
package com.bravavio.aiows.android.box.device

object DebugDeviceBindKeyOverride {
    sealed class Decision {
        data class UseConfiguredKey(val key: String) : Decision()
        object FetchFromApi : Decision()
        data class InvalidConfiguredKey(val length: Int) : Decision()
    }

    fun decide(
        isDebugBuild: Boolean,
        configuredKey: String,
        isValidKey: (String) -> Boolean
    ): Decision {
        val key = configuredKey.trim()
        if (!isDebugBuild || key.isEmpty()) return Decision.FetchFromApi
        return if (isValidKey(key)) Decision.UseConfiguredKey(key)
        else Decision.InvalidConfiguredKey(key.length)
    }
}
