/*
 * Carries the outcome of a batch export: an optional output file and its format, plus successes
 * and failures.
 */
package com.bravavio.aiows.android.trans.export

import java.io.File

internal data class BatchExportResult(
  val file: File?,
  val isZip: Boolean,
  val mimeType: String,
  val successCount: Int,
  val failures: List<BatchExportFailure>,
)
