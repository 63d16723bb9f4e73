/*
 * Room DAO for the cached_cards table, where every card belongs to a recordingId and sessionId
 * pair and has a cardIndex. Inserts replace on conflict. Reads return cards sorted by cardIndex,
 * either once or as a Flow that emits again when the table changes. Deletes work per card, per
 * session or on the whole table. replaceCards pairs a session delete with a batch insert, and
 * removeDuplicates prunes rows that repeat the same session and index.
 */
package com.bravavio.aiows.android.trans.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Card缓存数据访问对象
 */
@Dao
interface CardDao {
    
    /**
     * 插入单个Card缓存
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCard(card: CachedCard)
    
    /**
     * 批量插入Card缓存
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCards(cards: List<CachedCard>)
    
    /**
     * 获取指定会话的所有Card缓存
     */
    @Query("SELECT * FROM cached_cards WHERE recordingId = :recordingId AND sessionId = :sessionId ORDER BY cardIndex ASC")
    suspend fun getCards(recordingId: String, sessionId: String): List<CachedCard>
    
    /**
     * 获取指定会话的Card缓存（Flow）
     */
    @Query("SELECT * FROM cached_cards WHERE recordingId = :recordingId AND sessionId = :sessionId ORDER BY cardIndex ASC")
    fun observeCards(recordingId: String, sessionId: String): Flow<List<CachedCard>>
    
    /**
     * 获取指定索引的Card缓存
     */
    @Query("SELECT * FROM cached_cards WHERE recordingId = :recordingId AND sessionId = :sessionId AND cardIndex = :index LIMIT 1")
    suspend fun getCard(recordingId: String, sessionId: String, index: Int): CachedCard?
    
    /**
     * 删除指定会话的所有Card缓存
     */
    @Query("DELETE FROM cached_cards WHERE recordingId = :recordingId AND sessionId = :sessionId")
    suspend fun deleteCards(recordingId: String, sessionId: String)
    
    /**
     * 删除指定Card缓存
     */
    @Query("DELETE FROM cached_cards WHERE recordingId = :recordingId AND sessionId = :sessionId AND cardIndex = :index")
    suspend fun deleteCard(recordingId: String, sessionId: String, index: Int)
    
    /**
     * 获取Card缓存数量
     */
    @Query("SELECT COUNT(*) FROM cached_cards WHERE recordingId = :recordingId AND sessionId = :sessionId")
    suspend fun getCardCount(recordingId: String, sessionId: String): Int
    
    /**
     * 用新的Card列表替换所有Card
     * 先删除所有旧Card，再插入新Card
     */
    @Transaction
    suspend fun replaceCards(recordingId: String, sessionId: String, cards: List<CachedCard>) {
        // Both statements run in one transaction, so if insertCards throws, the delete is rolled
        // back and the session keeps its old cards.
        deleteCards(recordingId, sessionId)
        insertCards(cards)
    }

    /**
     * 清空所有Card缓存
     */
    @Query("DELETE FROM cached_cards")
    suspend fun clearAll()

    /**
     * 删除重复的Card记录，保留每个组合的最新记录
     */
    @Query("""
        DELETE FROM cached_cards 
        WHERE rowid NOT IN (
            SELECT MAX(rowid) 
            FROM cached_cards 
            GROUP BY recordingId, sessionId, cardIndex
        )
    """)
    /**
     * For each recordingId, sessionId and cardIndex group, only the row with the highest rowid
     * survives. For example, rows with rowid 3 and 7 for the same card leave only rowid 7. Groups
     * with a single row are untouched.
     */
    suspend fun removeDuplicates()
}
