package com.bravavio.aiows.android.common.feedback

/** Falls back to a diagnostic-only note when the given note is missing or blank. */
object FeedbackSubmissionGate {
    const val DIAGNOSTIC_ONLY_NOTE: String = "[diagnostic-only]"

    /**
     * Trims first, so a whitespace-only or null note becomes DIAGNOSTIC_ONLY_NOTE and kept notes
     * lose outer spaces.
     */
    fun normalizedNote(note: String?): String =
        note?.trim()?.takeIf { it.isNotEmpty() } ?: DIAGNOSTIC_ONLY_NOTE
}
