/*
 * Backs ActiveDeviceStorage with SharedPreferences, writing synchronously through commit and
 * returning its result.
 */
package com.bravavio.aiows.android.box.device

import android.content.SharedPreferences

internal class SharedPreferencesActiveDeviceStorage(
    private val prefs: SharedPreferences,
) : ActiveDeviceStorage {

    override fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * Absent keys read as null rather than a default.
     */
    override fun getInt(key: String): Int? =
        if (prefs.contains(key)) prefs.getInt(key, Int.MIN_VALUE) else null

    /**
     * The string and the int go into one editor, so a single commit stores both together.
     */
    override fun put(stringValue: Pair<String, String>, intValue: Pair<String, Int>): Boolean =
        prefs.edit()
            .putString(stringValue.first, stringValue.second)
            .putInt(intValue.first, intValue.second)
            .commit()

    override fun remove(vararg keys: String): Boolean {
        val editor = prefs.edit()
        keys.forEach(editor::remove)
        return editor.commit()
    }
}
