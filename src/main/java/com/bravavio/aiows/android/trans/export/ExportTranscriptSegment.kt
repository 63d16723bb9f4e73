/*
 * One transcript line ready for export: start time in milliseconds, resolved speaker name and
 * text.
 */
package com.bravavio.aiows.android.trans.export

internal data class ExportTranscriptSegment(
    val startMs: Long,
    val speaker: String,
    val text: String,
)
