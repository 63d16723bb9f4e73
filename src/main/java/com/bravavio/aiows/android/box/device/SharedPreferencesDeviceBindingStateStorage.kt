/*
 * Backs DeviceBindingStateStorage with SharedPreferences; each write uses one editor and a
 * synchronous commit whose result is returned.
 */
package com.bravavio.aiows.android.box.device

import android.content.SharedPreferences

internal class SharedPreferencesDeviceBindingStateStorage(
    private val prefs: SharedPreferences,
) : DeviceBindingStateStorage {

    override fun read(key: String): String? = prefs.getString(key, null)

    /**
     * Only String entries are kept; string sets and values of other types in the same file are
     * left out.
     */
    override fun readAll(): Map<String, String> = prefs.all
        .mapNotNull { (key, value) -> (value as? String)?.let(key::to) }
        .toMap()

    /**
     * A null value removes the key, as putString does with null.
     */
    override fun write(key: String, value: String?): Boolean =
        prefs.edit().putString(key, value).commit()

    override fun remove(key: String): Boolean = prefs.edit().remove(key).commit()

    override fun writeAll(values: Map<String, String?>): Boolean {
        val editor = prefs.edit()
        values.forEach { (key, value) -> editor.putString(key, value) }
        return editor.commit()
    }

    override fun readStringSet(key: String): Set<String> =
        prefs.getStringSet(key, emptySet()).orEmpty().toSet()

    override fun writeStringSet(key: String, values: Set<String>): Boolean =
        prefs.edit().putStringSet(key, values).commit()
}
