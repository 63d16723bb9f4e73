/*
 * Response wrapper pairing a success flag with an optional AI note view.
 */
package com.bravavio.aiows.android.ainote

data class AiNoteViewEnvelope(val success: Boolean = false, val data: AiNoteView? = null)
