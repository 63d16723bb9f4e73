package com.bravavio.aiows.android.home.view.sse

import com.bravavio.aiows.android.common.network.bean.Message

/**
 * Merges the cached message list with the leading in-flight local messages
 * of the currently visible list.
 */
object MessageListMerger {

    /**
     * @param cacheMessages  cached baseline message list
     * @param currentMessages current visible UI list
     */
    fun merge(
        cacheMessages: List<Message>,
        currentMessages: List<Message>,
    ): List<Message> {
        // An empty UI list has nothing in flight, so the cache is returned as is.
        if (currentMessages.isEmpty()) return cacheMessages

        // Only sent messages with a client id can be matched against the cache; null ids are
        // dropped.
        val cachedClientIds: Set<String> = cacheMessages
            .filterIsInstance<Message.SendTextMessage>()
            .mapNotNull { it.clientMessageId }
            .toSet()

        // Only the leading run counts: the first settled message stops the scan, so in-flight
        // items further down are dropped.
        val inFlightLocal = currentMessages.takeWhile { msg ->
            isInFlightLocal(msg, cachedClientIds)
        }

        return if (inFlightLocal.isEmpty()) {
            cacheMessages
        } else {
            // In-flight items stay on top, e.g. [wait, cachedA, cachedB] when the UI led with one
            // wait state.
            inFlightLocal + cacheMessages
        }
    }

    /**
     * A message is in flight when it is a wait state, a streaming text message,
     * or a sent message whose client id is not yet in the cache.
     */
    private fun isInFlightLocal(msg: Message, cachedClientIds: Set<String>): Boolean = when (msg) {
        is Message.WaitState      -> true
        is Message.TextMessage    -> msg.isStreaming
        is Message.SendTextMessage -> msg.clientMessageId != null &&
                                      msg.clientMessageId !in cachedClientIds
        else                      -> false
    }
}
