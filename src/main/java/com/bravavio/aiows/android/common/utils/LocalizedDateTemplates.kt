/*
 * Formats dates from ICU skeletons into patterns that fit the locale, with each thread keeping one
 * cached formatter per skeleton and resolved locale. The LocalDate overload turns the date into a
 * Date at the start of that day and then delegates.
 */
package com.bravavio.aiows.android.common.utils

import android.content.res.Resources
import android.icu.text.DateTimePatternGenerator
import android.icu.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import android.icu.util.TimeZone as ICUTimeZone

object LocalizedDateTemplates {
    // Formatters are not thread-safe, so each thread keeps its own cache
    private val cache = ThreadLocal.withInitial { mutableMapOf<String, SimpleDateFormat>() }

    // Fills in the system region when the app locale has none
    internal fun resolveLocale(
        appLocale: Locale,
        systemLocale: Locale = Resources.getSystem().configuration.locales[0],
    ): Locale =
        if (appLocale.country.isEmpty() && systemLocale.country.isNotEmpty()) {
            Locale.Builder()
                .setLocale(appLocale)
                .setRegion(systemLocale.country)
                .build()
        } else {
            appLocale
        }

    fun format(date: Date, skeleton: String, locale: Locale, timeZone: TimeZone = TimeZone.getDefault()): String {
        val resolved = resolveLocale(locale)
        // The key holds the full resolved tag, so regional variants get separate formatters. The
        // time zone is left out because it is set on every call.
        val key = "$skeleton|${resolved.toLanguageTag()}"
        val formatter = cache.get().getOrPut(key) {
            val pattern = DateTimePatternGenerator.getInstance(resolved).getBestPattern(skeleton)
            SimpleDateFormat(pattern, resolved)
        }
        // This is set on each call because the cached formatter is reused on this thread for calls
        // that may pass different zones.
        formatter.timeZone = ICUTimeZone.getTimeZone(timeZone.id)
        return formatter.format(date)
    }

    fun format(date: LocalDate, skeleton: String, locale: Locale): String {
        // The format call below uses the default time zone, so the midnight instant keeps the same
        // calendar day when the default matches the system zone.
        val legacyDate = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant())
        return format(legacyDate, skeleton, locale)
    }
}
