/*
 * Persists one file record through the service and logs the outcome. Unlike the home-cache step, a
 * failure is logged with its exception class and then rethrown, so the caller sees the commit
 * fail.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.util.concurrent.CancellationException

/**
 * 盒子建卡提交点：持久化文件记录；失败时记录日志并重新抛出。
 */
internal class LegacyCardLedgerCommit(
    private val service: FileSyncService,
    private val cardFileInfoEntity: CardFileInfoEntity,
    private val cardId: String,
) {
    suspend operator fun invoke() {
        try {
            service.persistCardFileInfo(cardFileInfoEntity)
        } catch (exc: CancellationException) {
            // Cancellation skips the error log and propagates unchanged.
            throw exc
        } catch (exc: Exception) {
            Log.e(
                "FileSyncService",
                "[盒子建卡提交] ledger commit failed file=${cardFileInfoEntity.diagnosticFileToken()} "
                    + "exception=${exc.javaClass.simpleName}",
                exc,
            )
            throw exc
        }
        // Reached only when persistence returned normally.
        Log.i(
            "FileSyncService",
            "[盒子建卡提交] ledger committed file=${cardFileInfoEntity.diagnosticFileToken()} "
                + "card=${DiagnosticToken.cardToken(cardId)}",
        )
    }
}
