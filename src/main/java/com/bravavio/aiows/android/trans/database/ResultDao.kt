/*
 * Room DAO for the cached_results table, where every row is scoped by recordingId and sessionId
 * and tagged with a resultType. Session reads return rows ordered by createdAt. getResult returns
 * one row of a given type, or null when there is none. updateResult is an insert with REPLACE, so
 * it also adds the row when none exists. Deletes work per type, per session or on the whole table,
 * and removeDuplicates trims repeated type entries.
 */
package com.bravavio.aiows.android.trans.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Result缓存数据访问对象
 */
@Dao
interface ResultDao {
    
    /**
     * 插入单个Result缓存
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertResult(result: CachedResult)
    
    /**
     * 批量插入Result缓存
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertResults(results: List<CachedResult>)
    
    /**
     * 获取指定会话的所有Result缓存
     */
    @Query("SELECT * FROM cached_results WHERE recordingId = :recordingId AND sessionId = :sessionId ORDER BY createdAt ASC")
    suspend fun getResults(recordingId: String, sessionId: String): List<CachedResult>
    
    /**
     * 获取指定会话和类型的Result缓存
     */
    @Query("SELECT * FROM cached_results WHERE recordingId = :recordingId AND sessionId = :sessionId AND resultType = :resultType LIMIT 1")
    suspend fun getResult(recordingId: String, sessionId: String, resultType: String): CachedResult?
    
    /**
     * 删除指定会话的所有Result缓存
     */
    @Query("DELETE FROM cached_results WHERE recordingId = :recordingId AND sessionId = :sessionId")
    suspend fun deleteResults(recordingId: String, sessionId: String)
    
    /**
     * 删除指定类型的Result缓存
     */
    @Query("DELETE FROM cached_results WHERE recordingId = :recordingId AND sessionId = :sessionId AND resultType = :resultType")
    suspend fun deleteResult(recordingId: String, sessionId: String, resultType: String)
    
    /**
     * 更新Result缓存
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateResult(result: CachedResult)
    
    /**
     * 获取Result缓存数量
     */
    @Query("SELECT COUNT(*) FROM cached_results WHERE recordingId = :recordingId AND sessionId = :sessionId")
    suspend fun getResultCount(recordingId: String, sessionId: String): Int

    /**
     * 清空所有Result缓存
     */
    @Query("DELETE FROM cached_results")
    suspend fun clearAll()

    /**
     * 删除重复的Result记录，保留每个组合的最新记录
     */
    @Query("""
        DELETE FROM cached_results 
        WHERE rowid NOT IN (
            SELECT MAX(rowid) 
            FROM cached_results 
            GROUP BY recordingId, sessionId, resultType
        )
    """)
    /**
     * Groups rows by recordingId, sessionId and resultType and keeps the highest rowid of each
     * group. For example, three rows of one type in a session with rowids 2, 5 and 9 leave only
     * rowid 9, so getResult then has a single candidate row.
     */
    suspend fun removeDuplicates()
}
