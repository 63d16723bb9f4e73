/*
 * Asks for an explicit cloud retry of one card file row. It loads the row by id and stops if the
 * account epoch token is no longer valid. Otherwise it picks a retry target with the physical and
 * owner values and requests a retry of that row under the given epoch.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.db.HeraLedgerDatabase

private class RetryOriginalMr20CloudRow(
    private val service: FileSyncService,
    private val id: Long,
    private val gate: AccountEpochGate,
    private val token: AccountEpochToken,
    private val physical: String,
    private val owner: String,
    private val epoch: Long
) : SuspendFunction0<Unit> {
    override suspend fun invoke() {
        val row = HeraLedgerDatabase.getInstance(service.applicationContext)
            .cardFileInfoEntityDao()
            .queryById(id)
        // 查询期间账号可能已切换，令牌失效则放弃
        if (!gate.isTokenValid(token)) {
            return
        }
        // A null selection ends the call quietly, with no retry request.
        val target = selectMr20ExplicitCloudRetryRow(row, id, physical, owner)
            ?: return
        Mr20SyncBatches.requestExplicitRetryForRow(service.applicationContext, target, epoch)
    }
}
