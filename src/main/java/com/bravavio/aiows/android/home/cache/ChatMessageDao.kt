/*
 * Room queries for the cached messages, each scoped by channel_id except clearAll. Both inserts
 * overwrite a row with the same (messageId, channel_id) key. replaceMessagesByScope runs the
 * scoped delete and the insert as one transaction.
 */
package com.bravavio.aiows.android.home.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ChatMessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: CachedChatMessage)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<CachedChatMessage>)

    // Replacing a channel's cache clears before setting in ONE transaction: a failed insert
    // rolls back the clear, preserving the prior cache.
    @Transaction
    suspend fun replaceMessagesByScope(channelId: String, messages: List<CachedChatMessage>) {
        clearMessagesByScope(channelId)
        // An empty list still clears the scope, so replacing a channel with nothing empties its
        // cache.
        if (messages.isEmpty()) return
        insertMessages(messages)
    }

    /**
     * Results come newest first, so with the default limit of 20, a channel holding 50 messages
     * returns the 20 with the largest timestamps.
     */
    @Query("SELECT * FROM cached_chat_messages WHERE channel_id = :channelId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getMessagesByScope(channelId: String, limit: Int = 20): List<CachedChatMessage>

    @Query("DELETE FROM cached_chat_messages WHERE channel_id = :channelId")
    suspend fun clearMessagesByScope(channelId: String)

    @Query("DELETE FROM cached_chat_messages")
    suspend fun clearAll()

    /**
     * MIN over no rows yields SQL NULL, returned as null for a channel with no cached messages.
     */
    @Query("SELECT MIN(timestamp) FROM cached_chat_messages WHERE channel_id = :channelId")
    suspend fun getOldestTimestampByScope(channelId: String): Long?

    @Query("SELECT COUNT(*) FROM cached_chat_messages WHERE channel_id = :channelId")
    suspend fun getMessageCountByScope(channelId: String): Int
}
