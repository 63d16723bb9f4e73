/*
 * Keeps failed or in-flight chat sends, keyed by client message id, so they can be retried or
 * dropped once answered. failed and started record a request, interrupted clears the in-flight
 * flag, and beginRetry claims an entry for one retry. accepted, resolve and clear remove entries.
 */
package com.bravavio.aiows.android.home.aichat

import com.bravavio.aiows.android.common.network.MessageRequest
import com.bravavio.aiows.android.common.network.SseRequestScope
import com.bravavio.aiows.android.common.network.bean.ChatMessage

class FailedChatSends {

    data class Entry(
        val scope: SseRequestScope,
        val request: MessageRequest,
        val sending: Boolean = false
    )

    /**
     * Insertion order is kept, so pending lists entries in the order they were first recorded, and
     * re-recording an id keeps its place.
     */
    private val entries = linkedMapOf<String, Entry>()

    fun failed(scope: SseRequestScope, request: MessageRequest) = remember(scope, request, false)

    fun started(scope: SseRequestScope, request: MessageRequest) = remember(scope, request, true)

    private fun remember(scope: SseRequestScope, request: MessageRequest, sending: Boolean) {
        /**
         * Only plain sends are tracked: the scope must match the request's id and channel, and
         * clarification answers are skipped.
         */
        if (scope.clientMessageId == request.clientMessageId &&
            scope.channelId == request.channelId && request.clarificationResponse == null
        ) {
            entries[request.clientMessageId] = Entry(
                scope,
                request.copy(citations = request.citations?.toList()),
                sending
            )
        }
    }

    fun interrupted(scope: SseRequestScope): Boolean {
        val entry = entries[scope.clientMessageId] ?: return false
        // Only the same scope's in-flight entry is reset; a stale scope or an entry already marked
        // not sending returns false.
        if (entry.scope != scope || !entry.sending) return false
        entries[scope.clientMessageId] = entry.copy(sending = false)
        return true
    }

    fun beginRetry(
        id: String,
        channel: String?,
        cardId: String?,
        busy: Boolean,
        current: (SseRequestScope) -> Boolean
    ): Entry? {
        val entry = entries[id] ?: return null
        if (!current(entry.scope) || entry.scope.channelId != channel ||
            entry.request.cardId != cardId || busy || entry.sending
        ) {
            return null
        }
        // Marking the entry as sending refuses a second retry for the same id until it is
        // interrupted or accepted; the caller gets the earlier copy, whose sending is false.
        entries[id] = entry.copy(sending = true)
        return entry
    }

    fun accepted(id: String) {
        entries.remove(id)
    }

    fun clear() = entries.clear()

    fun pending(channel: String?, current: (SseRequestScope) -> Boolean): List<Entry> {
        // Entries whose scope is no longer current are removed for every channel, not just the one
        // asked for.
        entries.entries.removeAll { !current(it.value.scope) }
        return entries.values.filter { it.scope.channelId == channel }
    }

    fun resolve(
        history: List<ChatMessage>,
        channel: String?,
        current: (SseRequestScope) -> Boolean
    ) {
        pending(channel, current).forEach { pending ->
            val answered = history.any {
                // A reply counts only if it is a non-async_ack assistant message with text, for
                // the same user, channel and client message id.
                it.user_id == pending.scope.userId &&
                    it.channel_id == channel &&
                    it.client_message_id == pending.request.clientMessageId &&
                    it.role == "assistant" &&
                    (it.message_type ?: it.content.messageType) != "async_ack" &&
                    !it.content.text.isNullOrBlank()
            }
            if (answered) accepted(pending.request.clientMessageId)
        }
    }
}
