package com.bravavio.aiows.android.ainote

/**
 * Whether the note's source still matches the request.
 */
internal enum class AiNoteSourceAdmission {MATCHED,CHANGED,UNAVAILABLE}
