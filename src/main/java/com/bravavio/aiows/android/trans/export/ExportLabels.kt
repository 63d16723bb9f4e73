/*
 * Groups three section label strings: summary, action items and transcript.
 */
package com.bravavio.aiows.android.trans.export

internal data class ExportLabels(
    val summary: String,
    val actionItems: String,
    val transcript: String,
)
