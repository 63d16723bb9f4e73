/*
 * Reads and writes the local conversations cache through Room: queries return active rows
 * newest-first or look up a single row, inserts replace any row with the same channelId, and
 * updates change the title, preview or deletedAt in place. replaceFirstPage clears the table and
 * refills it inside one transaction, so readers never see it half-empty.
 */
package com.bravavio.aiows.android.home.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Room DAO over the local `conversations` cache.
 *
 * Soft-deleted rows (non-null `deletedAt`) are hidden from [listActive]; [clearTrashed] purges them.
 */
@Dao
interface ConversationDao {

    @Query(
        "SELECT * FROM conversations " +
            "WHERE deletedAt IS NULL " +
            "ORDER BY updatedAt DESC",
    )
    suspend fun listActive(): List<ConversationEntity>

    @Query("SELECT * FROM conversations WHERE channelId = :channelId")
    suspend fun findByChannelId(channelId: String): ConversationEntity?

    @Query(
        "SELECT * FROM conversations " +
            "WHERE cardId = :cardId AND sourceType = 'HOTEL_ROOM' AND deviceId IS NULL AND deletedAt IS NULL " +
            "ORDER BY lastMessageAt DESC, updatedAt DESC " +
            "LIMIT 1",
    )
    /**
     * Only HOTEL_ROOM rows without a deviceId qualify; lastMessageAt is a string column, so it is
     * compared as text, with updatedAt breaking ties.
     */
    suspend fun findLatestByCardId(cardId: String): ConversationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(conversation: ConversationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(conversations: List<ConversationEntity>)

    /** Leaves `lastMessageAt` untouched. */
    @Query("UPDATE conversations SET title = :title, updatedAt = :updatedAt WHERE channelId = :channelId")
    suspend fun updateTitle(channelId: String, title: String, updatedAt: Long)

    /** Leaves `lastMessageAt` untouched. */
    @Query("UPDATE conversations SET lastPreview = :preview, updatedAt = :updatedAt WHERE channelId = :channelId")
    suspend fun touch(channelId: String, preview: String, updatedAt: Long)

    /**
     * The row stays in the table but no longer appears in listActive or findLatestByCardId.
     */
    @Query("UPDATE conversations SET deletedAt = :deletedAt WHERE channelId = :channelId")
    suspend fun markTrashed(channelId: String, deletedAt: Long)

    /**
     * An active row survives this call; only a row already marked trashed is removed.
     */
    @Query("DELETE FROM conversations WHERE channelId = :channelId AND deletedAt IS NOT NULL")
    suspend fun clearTrashed(channelId: String)

    @Query("DELETE FROM conversations")
    suspend fun deleteAllRows()

    @Query("DELETE FROM conversations WHERE channelId = :channelId")
    suspend fun deleteByChannelId(channelId: String)

    /**
     * Runs the same statement as deleteAllRows.
     */
    @Query("DELETE FROM conversations")
    suspend fun clearAllForAccountSwitch()

    @androidx.room.Transaction
    suspend fun replaceFirstPage(conversations: List<ConversationEntity>) {
        deleteAllRows()
        // An empty list skips the insert and leaves the table empty.
        if (conversations.isNotEmpty()) insertAll(conversations)
    }
}
