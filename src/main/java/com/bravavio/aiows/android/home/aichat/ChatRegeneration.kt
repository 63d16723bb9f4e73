package com.bravavio.aiows.android.home.aichat

import com.bravavio.aiows.android.common.network.bean.Message

/**
 * The question a regeneration of [response] should re-send: the first sent text or
 * audio message that follows the response in [messages].
 *
 * Returns null when regeneration is invalid: a streaming/local-notice response, a
 * response that can't be found in [messages], or no non-blank question after it.
 */
fun regenerationQuestion(messages: List<Message>, response: Message.TextMessage): String? {
    if (response.isStreaming || response.isLocalNotice) return null
    val responseIndex = run {
        // Identity match first, so an equal-looking but distinct message elsewhere in the list is
        // never picked.
        val exact = messages.indexOfFirst { it === response }
        if (exact >= 0) {
            exact
        } else {
            // The captured reference may have been replaced in the list; fall back to the
            // one text message carrying the same message ID, and give up if it is not unique.
            val messageId = response.messageId?.takeIf { it.isNotBlank() } ?: return null
            messages.indices.singleOrNull {
                (messages[it] as? Message.TextMessage)?.messageId == messageId
            } ?: return null
        }
    }
    val message = messages[responseIndex] as Message.TextMessage
    // Re-checked on the element found by ID, since the replacement may be streaming or a local
    // notice even when the captured one was not.
    if (message.isStreaming || message.isLocalNotice) return null
    // Only messages after the response are searched; earlier sends are never re-sent.
    val question = messages.drop(responseIndex + 1)
        .firstOrNull { it is Message.SendTextMessage || it is Message.SendAudioMessage }
    val text = when (question) {
        is Message.SendTextMessage -> question.text
        is Message.SendAudioMessage -> question.text
        else -> null
    }
    return text?.takeIf { it.isNotBlank() }
}
