/*
 * Stores the date-filter flag in a private SharedPreferences file and returns the default while it
 * is unset.
 */
package com.bravavio.aiows.android.fignote.data

import android.content.Context

/**
 * 便签本地偏好：
 * - `key = "filter_by_date"`，默认 true。
 */
object NotePrefs {
    private const val PREFS_NAME = "fig_note_prefs"
    private const val KEY_FILTER_BY_DATE = "filter_by_date"

    private const val DEFAULT_FILTER_BY_DATE = true

    /**
     * Going through the application context means any Context passed in opens the same file.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 只显示有日期议题（默认 true）。 */
    fun getFilterByDate(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_FILTER_BY_DATE, DEFAULT_FILTER_BY_DATE)

    /**
     * apply() updates memory at once but writes to disk asynchronously.
     */
    fun setFilterByDate(ctx: Context, value: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_FILTER_BY_DATE, value).apply()
}
