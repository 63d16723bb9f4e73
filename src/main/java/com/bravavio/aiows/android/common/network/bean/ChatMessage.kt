/*
 * Models one chat message; only message_id, user_id and content must be given, and every other
 * property defaults to null when omitted.
 */
package com.bravavio.aiows.android.common.network.bean

data class ChatMessage(
    val message_id: String,
    val user_id: String,
    val message_index: Int? = null,
    val sender: String? = null,
    val type: String? = null,
    val role: String? = null,
    val channel_id: String? = null,
    val client_message_id: String? = null,
    val message_type: String? = null,
    val created_at: String? = null,
    val is_system_generated: Boolean? = null,
    val content: MessageContent,
    val timestamp: String? = null,
    val feedback: MessageFeedbackVo? = null,
) {
    /**
     * Plain string constants; no property of the message is checked against them.
     */
    object MessageType {
        const val MESSAGE = "message"
        const val CARD_TRANSCRIPT = "card_transcript"
        const val CARD_TODO = "card_todo"
        const val CARD_NOTE = "card_note"
    }
}
