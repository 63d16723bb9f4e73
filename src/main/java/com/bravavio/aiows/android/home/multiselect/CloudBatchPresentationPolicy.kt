/*
 * Decides which batch operation the status UI presents and in what order the history lists them,
 * using read receipts that are keyed per operation phase.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import java.time.OffsetDateTime

internal object CloudBatchPresentationPolicy {
    /**
     * The key changes when an operation finishes, so reading it while active does not hide its
     * completed result.
     */
    fun receiptKey(operation: CloudBatchOperation): String =
        "${operation.operationId}:${if (operation.finished) "completed" else "active"}"

    fun needsReview(operation: CloudBatchOperation): Boolean =
        listOf("failed", "skipped", "unknown").any { (operation.counts?.get(it) ?: 0) > 0 }

    fun presented(
        operations: List<CloudBatchOperation>,
        read: Set<String>,
        allowsHistory: Boolean,
    ): CloudBatchOperation? {
        if (!allowsHistory) return null
        val unread = operations.filter { receiptKey(it) !in read }
        // Among unread operations in list order, the first unfinished one wins. Otherwise it
        // returns the first unread finished one, or null.
        return unread.firstOrNull { !it.finished } ?: unread.firstOrNull()
    }

    fun newestFirst(operations: List<CloudBatchOperation>): List<CloudBatchOperation> =
        operations.sortedByDescending { runCatching { OffsetDateTime.parse(it.createdAt).toInstant() }.getOrNull() }

    fun showsHistory(operations: List<CloudBatchOperation>, allowsHistory: Boolean): Boolean =
        allowsHistory && operations.isNotEmpty()
}
