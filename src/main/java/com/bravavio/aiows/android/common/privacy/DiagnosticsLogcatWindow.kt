/*
 * Turns raw logcat text into Entry values one line at a time. The only state is the live flag,
 * which the marker line sets and nothing clears, so once it is set every later matching line is
 * judged by its time alone.
 */
package com.bravavio.aiows.android.common.privacy

/** Parses epoch-format logcat lines, passing them on only after the boundary marker and when newer than [sinceMillis]. */
class DiagnosticsLogcatWindow(
    private val marker: String,
    private val sinceMillis: Long
) {
    private var live = false

    data class Entry(
        val level: Char,
        val tag: String,
        val message: String
    )

    fun receive(raw: String): Entry? {
        val match = EPOCH_LINE.matchEntire(raw) ?: return null
        val tag = match.groupValues[4].trim()
        val message = match.groupValues[5]
        if (tag == MARKER_TAG && message == marker) {
            live = true
            return null
        }
        if (!live) return null
        val seconds = match.groupValues[1].toLongOrNull() ?: return null
        /**
         * The fraction has 3 to 9 digits, so only its first three count: 123456789 becomes 123 ms,
         * which is added to the seconds times 1,000.
         */
        val millis = match.groupValues[2].take(3).padEnd(3, '0').toLongOrNull() ?: return null
        /**
         * Keeps the seconds times 1,000 within Long.
         */
        if (seconds > Long.MAX_VALUE / 1_000) return null
        val timestamp = seconds * 1_000 + millis
        if (timestamp <= sinceMillis) return null
        return Entry(match.groupValues[3].single(), tag, message)
    }

    companion object {
        const val MARKER_TAG = "SdkDiagBoundary"
        // Lines in any other format are ignored.
        private val EPOCH_LINE = Regex(
            """^\s*(\d{10,})\.(\d{3,9})\s+\d+\s+\d+\s+([VDIWEAF])\s+(.*?):\s?(.*)$"""
        )
    }
}
