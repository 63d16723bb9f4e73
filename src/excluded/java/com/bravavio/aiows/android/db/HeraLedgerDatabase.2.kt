package com.bravavio.aiows.android.db

import androidx.room.withTransaction
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/** 独立账本库文件名（与业务库分离） */
const val LEDGER_DATABASE_NAME = "hera_ledger.db"

/** 旧版 → 账本迁移是否已执行完毕的标记 key */
const val LEDGER_META_MOVE_V1_DONE = "move_v1_done"

/**
 * Only the key's presence counts; the stored value is never read.
 */
suspend fun HeraLedgerDatabase.isLegacyMoveDone(): Boolean = ledgerMetaDao().get(LEDGER_META_MOVE_V1_DONE) != null

suspend fun HeraLedgerDatabase.markLegacyMoveDone() {
    ledgerMetaDao().put(LedgerMetaEntity(LEDGER_META_MOVE_V1_DONE, "1"))
}

/**
 * 事务内合并插入账本行，并标记迁移完成（失败整体回滚）。
 * - [CardFileInfoEntity.deviceFileKey] 非空（箱门）：交给 upsertBoxFileLedger 合并。
 * - 为空的行：与既有同 fileName 的行（忽略 id）相等则跳过，否则直接 insert。
 */
suspend fun HeraLedgerDatabase.mergeIntoLedgerAndMarkDone(rows: List<CardFileInfoEntity>) {
    withTransaction {
        val dao = cardFileInfoEntityDao()
        for (row in rows) {
            // id 置 0，交由账本库重新分配
            val clean = row.copy(id = 0L)
            if (clean.deviceFileKey == null) {
                // 按 file_name 查已有行，内容相同则跳过
                val existing = dao.queryAllByFileName(clean.fileName)
                // Ids differ between databases, so rows are compared with id zeroed. Skipping
                // equal rows keeps a rerun from adding duplicates.
                if (existing.none { it.copy(id = 0L) == clean }) {
                    dao.insert(clean)
                }
            } else {
                dao.upsertBoxFileLedger(clean)
            }
        }
        // The flag is written in the same transaction as the rows, so a failure leaves neither and
        // the whole merge reruns.
        markLegacyMoveDone()
    }
}
