/*
 * Room access to string values by key in the ledger_meta table.
 */
package com.bravavio.aiows.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * 账本元数据 DAO（仅 [HeraLedgerDatabase] 使用）。
 */
@Dao
interface LedgerMetaDao {
    /**
     * Putting an existing metaKey replaces its row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entry: LedgerMetaEntity)

    /**
     * Null when no row has this key.
     */
    @Query("SELECT metaValue FROM ledger_meta WHERE metaKey = :key LIMIT 1")
    suspend fun get(key: String): String?
}
