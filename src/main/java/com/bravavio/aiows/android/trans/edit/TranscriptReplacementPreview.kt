/*
 * Snapshot of bodies, trimmed query, replacement and hits that apply checks.
 */
package com.bravavio.aiows.android.trans.edit

data class TranscriptReplacementPreview(
    val bodies: List<String>,
    val query: String,
    val replacement: String,
    val hits: List<TranscriptReplacementHit>
)
