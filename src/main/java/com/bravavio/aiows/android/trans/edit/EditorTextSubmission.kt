package com.bravavio.aiows.android.trans.edit

/**
 * One submitted row edit. [index] is the segment index the write is keyed on;
 * null means the segment is not addressable. [originalText] is the text as
 * currently saved, never [body].
 */
data class EditorTextSubmission(
    val index: Int?,
    val startMs: Long,
    val body: String,
    val originalText: String,
)
