/*
 * Gathers what gets exported for one item: a title, an optional summary, action items and
 * transcript segments, and an analysis that defaults to null.
 */
package com.bravavio.aiows.android.trans.export

internal data class ExportContent(
  val title: String,
  val summary: String?,
  val actionItems: List<ExportActionItem>,
  val transcript: List<ExportTranscriptSegment>,
  val analysis: ExportAnalysis? = null,
)
