/*
 * Holds one analysis section to export, identified by a key, with an optional raw transcript ID.
 */
package com.bravavio.aiows.android.trans.export

internal data class ExportAnalysis(
  val key: String,
  val title: String,
  val body: String,
  val rawTranscriptId: String? = null,
)
