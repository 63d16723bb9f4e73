/*
 * Pairs a source text with its module, an optional id and an optional ordinal.
 */
package com.bravavio.aiows.android.ainote

data class AiNoteKnownSource(
  val id: String?, val module: String, val text: String, val ordinal: Int? = null,
)
