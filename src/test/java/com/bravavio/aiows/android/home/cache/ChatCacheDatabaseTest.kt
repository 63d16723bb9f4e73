package com.bravavio.aiows.android.home.cache

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chat cache (hand-written Room code) through the app's own database instance. */
@RunWith(RobolectricTestRunner::class)
class ChatCacheDatabaseTest {

    @Test
    fun conversationsAndMessagesRoundTrip() = runBlocking {
        val db = ChatCacheDatabase.getInstance(RuntimeEnvironment.getApplication())
        val conversations = db.conversationDao()
        conversations.replaceFirstPage(listOf(
            ConversationEntity("c1", "Weekly sync", "card-1", 1L, 10L, sourceType = "HOTEL_ROOM"),
            ConversationEntity("c2", "Ideas", "", 2L, 20L),
        ))
        conversations.markTrashed("c2", 30L)
        // The trashed one is hidden from the active list; the card lookup finds the other.
        assertEquals(listOf("c1"), conversations.listActive().map { it.channelId })
        assertEquals("c1", conversations.findLatestByCardId("card-1")?.channelId)
        conversations.clearTrashed("c2")
        assertNull(conversations.findByChannelId("c2"))

        val messages = db.chatMessageDao()
        messages.replaceMessagesByScope("c1", listOf(
            CachedChatMessage("m1", "{}", "c1", 100L),
            CachedChatMessage("m2", "{}", "c1", 200L),
        ))
        // Newest first, and the oldest timestamp and count of the channel.
        assertEquals(listOf("m2", "m1"), messages.getMessagesByScope("c1").map { it.messageId })
        assertEquals(100L, messages.getOldestTimestampByScope("c1"))
        assertEquals(2, messages.getMessageCountByScope("c1"))
        assertNull(messages.getOldestTimestampByScope("none"))
    }
}
