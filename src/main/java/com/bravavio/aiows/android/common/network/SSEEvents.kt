package com.bravavio.aiows.android.common.network

/**
 * String names of server-sent event types, grouped under EventType so received type names can be
 * compared against constants.
 */
object SSEEvents {
    object EventType {
        const val STREAM_READY = "stream_ready"
        const val MESSAGE = "message"
        const val TOOL_START = "tool_start"
        const val TOOL_RESULT = "tool_result"
        const val LLM_TOKEN = "llm_token"
        const val CARD_CREATED = "card_created"
        const val DONE = "done"
        const val ERROR = "error"
        const val HEARTBEAT = "heartbeat"
    }
}
