/*
 * Turns a message cursor into a canonical string. Null or blank input gives null, and values
 * containing a pipe or shaped like T…Z pass through. A plain timestamp is read as Asia/Shanghai
 * local time and rewritten as UTC ISO-8601 to whole seconds, and anything unparseable comes back
 * trimmed.
 */
package com.bravavio.aiows.android.home.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object MessageCursorNormalizer {
    fun normalize(cursor: String?): String? {
        val value = cursor?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (value.contains("|") || (value.contains("T") && value.endsWith("Z"))) return value
        // Cuts fractions longer than three digits to milliseconds so the SSS pattern can parse
        // them, e.g. 08:00:00.123456 becomes 08:00:00.123; the output format then drops the
        // milliseconds.
        val normalized = value.replace(Regex("\\.(\\d{3})\\d+"), ".$1")
        // The millisecond pattern is tried first; the seconds-only pattern handles values without
        // a fraction.
        listOf("yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss").forEach { pattern ->
            val parsed = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            }.run { runCatching { parse(normalized) }.getOrNull() }
            if (parsed != null) {
                return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(parsed)
            }
        }
        return value
    }
}
