/*
 * Expected state of one segment, compared field by field by TranscriptEditBaselinePolicy.matches.
 */
package com.bravavio.aiows.android.trans.edit

data class TranscriptEditBaseline(
    val startMs: Long,
    val body: String,
    val speakerId: String,
    val name: String?,
)
