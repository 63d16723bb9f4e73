/*
 * Describes one action item for export as a title and a checked flag, with metadata strings that
 * default to empty.
 */
package com.bravavio.aiows.android.trans.export

internal data class ExportActionItem(
  val title: String,
  val checked: Boolean,
  val metadata: List<String> = emptyList(),
)
