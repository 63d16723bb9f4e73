package com.bravavio.aiows.android.trans.edit

/**
 * The identity and concrete speaker change captured for a single-speaker save.
 */
data class EditorSingleSpeakerSubmission(
    val key: Int,
    val index: Int?,
    val startMs: Long,
    val originalText: String,
    val change: EditorSpeakerDraft.Change,
)
