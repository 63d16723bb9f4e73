package com.bravavio.aiows.android.common.network

/**
 * Append one token fragment into the current pending content buffer.
 *
 * Carries the SSE `turn` / `text` / `seq` from the `type=tokens` event.
 */
data class TokenAppend(
    val turn: Int?,
    val text: String,
    val seq: Long?,
)
