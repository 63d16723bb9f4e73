/*
 * Stores resume pointer ints in SharedPreferences, committing each change synchronously and
 * returning whether it succeeded.
 */
package com.bravavio.aiows.android.box.device

import android.content.SharedPreferences

internal class SharedPreferencesResumeDevicePointerStorage(
    private val prefs: SharedPreferences,
) : ResumeDevicePointerStorage {

    /**
     * Missing keys give null, not 0.
     */
    override fun getInt(key: String): Int? =
        if (prefs.contains(key)) prefs.getInt(key, 0) else null

    override fun putInt(key: String, value: Int): Boolean =
        prefs.edit().putInt(key, value).commit()

    override fun remove(key: String): Boolean = prefs.edit().remove(key).commit()
}
