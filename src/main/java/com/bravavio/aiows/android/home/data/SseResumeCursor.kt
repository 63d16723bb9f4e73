package com.bravavio.aiows.android.home.data

import com.bravavio.aiows.android.home.view.sse.SseSessionStateMachine
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Reconnect point of a chat SSE stream: the highest persisted message `seq` seen so far, and
 * whether a frame ends the stream for good (no reconnect after it).
 */
internal object SseResumeCursor {

    /** The cursor after one frame: a "message" frame whose top-level `seq` is beyond it moves it. */
    fun advance(current: Long?, eventType: String, data: String): Long? {
        if (eventType != "message") return current
        val seq = runCatching { frame(data)?.get("seq")?.asLong }.getOrNull() ?: return current
        return if (current == null || seq > current) seq else current
    }

    /**
     * A "done" frame is terminal unless its final status announces an async completion; a done
     * without a known status keeps the stream alive only while an async completion is awaited.
     */
    fun isTerminalDone(eventType: String, data: String, awaitingAsync: Boolean): Boolean {
        if (eventType != "done") return false
        val frame = frame(data)
        val nested = frame?.get("data")
        val payload = if (nested != null && nested.isJsonObject) nested.asJsonObject else frame
        val finalStatus = runCatching { payload?.get("final_status")?.asString }.getOrNull()
        return when (finalStatus) {
            SseSessionStateMachine.FINAL_STATUS_ACCEPTED_ASYNC -> false
            "completed", "failed" -> true
            else -> !awaitingAsync
        }
    }

    private fun frame(data: String): JsonObject? =
        runCatching { JsonParser.parseString(data).asJsonObject }.getOrNull()
}
