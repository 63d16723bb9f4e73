/*
 * Formats a positive millisecond duration as MM:SS, or as HH:MM:SS from one hour on, with
 * Locale.US digits.
 */
package com.bravavio.aiows.android.common.utils

import java.util.Locale

object DurationFormatter {
    fun format(millis: Long?): String? {
        if (millis == null) return null
        if (millis <= 0) return null
        // Sub-second parts are truncated: 3725000 becomes 3725 s, that is 1 h 2 min 5 s, giving
        // "01:02:05", while 999 gives "00:00".
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
