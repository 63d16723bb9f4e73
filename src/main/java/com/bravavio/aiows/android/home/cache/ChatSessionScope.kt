/*
 * Gathers every page of a cursor-paged chat-session listing into one list, deduplicated by
 * channelId, and filters such a list down to one card's non-deleted sessions.
 */
package com.bravavio.aiows.android.home.cache

import com.bravavio.aiows.android.common.network.bean.ChatSessionBean
import com.bravavio.aiows.android.common.network.bean.ChatSessionsData
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

suspend fun completeChatSessionPages(
    fetch: suspend (cursor: String?) -> ChatSessionsData,
): List<ChatSessionBean> {
    val sessions = LinkedHashMap<String, ChatSessionBean>()
    val cursors = mutableSetOf<String>()
    var cursor: String? = null

    while (true) {
        // Stops with a CancellationException between pages if the caller has been cancelled.
        coroutineContext.ensureActive()
        val page = fetch(cursor)
        // The first copy of a channelId wins, and the list keeps the order of the fetches.
        page.sessions.forEach { session -> sessions.putIfAbsent(session.channelId, session) }
        if (!page.hasMore) return sessions.values.toList()

        val nextCursor = page.nextCursor?.takeIf(String::isNotBlank)
        // A missing, blank or repeated cursor throws instead of looping forever.
        if (nextCursor == null || !cursors.add(nextCursor)) {
            error("Invalid chat session cursor")
        }
        cursor = nextCursor
    }
}

fun List<ChatSessionBean>.inMeeting(cardId: String): List<ChatSessionBean> =
    filter { it.source?.cardId == cardId && it.deletedAt == null }
