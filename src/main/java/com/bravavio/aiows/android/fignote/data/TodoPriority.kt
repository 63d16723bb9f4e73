/*
 * Maps each to-do priority to its server string, label string, chip background drawable and ARGB
 * accent colour, and parses raw text back into a priority.
 */
package com.bravavio.aiows.android.fignote.data

import com.bravavio.aiows.android.R

/** Meeting-scoped priority; parsing accepts English or Chinese labels (高/中/低). */
enum class TodoPriority(val wire: String, val labelRes: Int, val chipBgRes: Int, val accentColor: Int) {
    HIGH("High", R.string.fig_recording_priority_high, R.drawable.bg_fig_recording_priority_high, 0xFFFF5959.toInt()),
    MEDIUM("Medium", R.string.fig_recording_priority_medium, R.drawable.bg_fig_recording_priority_medium, 0xFFF5A623.toInt()),
    LOW("Low", R.string.fig_recording_priority_low, R.drawable.bg_fig_recording_priority_low, 0xFF34C759.toInt());

    companion object {
        /**
         * Trims and lowercases before matching, so " HIGH " gives HIGH; null, blank or any other
         * text gives null.
         */
        fun fromRaw(raw: String?): TodoPriority? = when (raw?.trim()?.lowercase()) {
            "高", "high" -> HIGH
            "中", "medium" -> MEDIUM
            "低", "low" -> LOW
            else -> null
        }
    }
}
