package com.bravavio.aiows.android.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 账本库内的简单 K/V：用于记录迁移状态等。
 */
@Entity(tableName = "ledger_meta")
data class LedgerMetaEntity(
    @PrimaryKey val metaKey: String,
    val metaValue: String,
)
