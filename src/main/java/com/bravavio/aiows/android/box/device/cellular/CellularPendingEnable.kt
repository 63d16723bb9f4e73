/*
 * Saves and removes per-key version markers with a synchronous commit, throwing IOException when
 * the commit reports failure. Both methods synchronize on this object, so clear's
 * check-then-remove cannot interleave with save.
 */
package com.bravavio.aiows.android.box.device.cellular

import android.content.SharedPreferences
import java.io.IOException

internal object CellularPendingEnable {
    @Synchronized
    fun save(prefs: SharedPreferences, key: String, version: Int) {
        if (!prefs.edit().putInt(key, version).commit()) throw IOException("无法保存配置操作")
    }

    @Synchronized
    fun clear(prefs: SharedPreferences, key: String, versions: IntRange): Int? {
        val pending = prefs.getInt(key, -1)
        // Returns null, leaving the key intact, when the stored value lies outside the range.
        if (pending !in versions) return null
        if (!prefs.edit().remove(key).commit()) throw IOException("无法清除配置操作")
        return pending
    }
}
