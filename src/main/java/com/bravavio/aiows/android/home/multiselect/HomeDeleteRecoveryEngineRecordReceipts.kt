/*
 * Reconciles unfinished cloud-mode delete records with a batch of cloud operations. Records are
 * filtered from a journal scan, then each one is re-read under its own lock. It is matched to at
 * most one operation, or else to a cloud read of its stored receipt, and then reconciled.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

internal suspend fun HomeDeleteRecoveryEngine.recordReceipts(
    contextFresh: HomeDeleteContext,
    operations: List<CloudBatchOperation>,
) {
    check(contextFresh.isCurrent())
    val scan = journal.readAll(contextFresh.owner)
    val candidates = scan.records.filter { candidate ->
        candidate.mode == HomeDeleteMode.CLOUD &&
            candidate.phase !in setOf(
                HomeDeletePhase.CANCELLED,
                HomeDeletePhase.COMPLETE,
                HomeDeletePhase.VERIFIED_CURRENT,
            )
    }
    // Filtering happens before locking, so the phase is checked again on the record re-read under
    // the lock.
    candidates.forEach { candidate ->
        lock(contextFresh, candidate.id).withLock {
            val locked = requireRecord(candidate.id, contextFresh)
            if (locked.phase in setOf(
                    HomeDeletePhase.CANCELLED,
                    HomeDeletePhase.COMPLETE,
                    HomeDeletePhase.VERIFIED_CURRENT,
                )
            ) return@withLock
            val receiptMatches = operations.filter {
                HomeDeleteRecoveryRules.matchesReceipt(locked, it)
            }
            // Two matching operations for one record throw instead of picking one.
            check(receiptMatches.size <= 1) { "ambiguous delete receipt" }
            try {
                val exact = receiptMatches.singleOrNull()
                    ?: locked.receipt?.let { cloud.read(it.operationId, contextFresh.token) }
                exact?.let {
                    reconcileReceipt(
                        locked,
                        it,
                        contextFresh,
                        false,
                    )
                }
            } catch (e: HttpException) {
                // A stored receipt that the cloud no longer knows (404/410) is marked unavailable
                if (locked.receipt == null || e.code() !in setOf(404, 410)) throw e
                // Only reached when a stored receipt exists; any other HTTP error is rethrown.
                markReceiptUnavailable(locked, contextFresh)
            }
        }
    }
}
