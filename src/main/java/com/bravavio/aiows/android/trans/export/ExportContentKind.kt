/*
 * Lists the three kinds of content an export can cover.
 */
package com.bravavio.aiows.android.trans.export

internal enum class ExportContentKind {
  TRANSCRIPT,
  SUMMARY,
  ANALYSIS,
}
