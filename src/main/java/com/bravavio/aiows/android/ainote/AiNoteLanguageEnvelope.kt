/*
 * Wraps a language setting with a success flag; success defaults to false and data to null.
 */
package com.bravavio.aiows.android.ainote

data class AiNoteLanguageEnvelope(
  val success: Boolean = false, val data: AiNoteLanguage? = null,
)
