/*
 * Outcomes that replyDisposition assigns to a scoped AI note reply.
 */
package com.bravavio.aiows.android.ainote

internal enum class AiNoteReplyDisposition {ACCEPT,SOURCE_CHANGED,STALE,FAILED}
