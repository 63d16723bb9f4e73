package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.home.multiselect.HomeDeleteContext

/**
 * Receipt recording failures are swallowed by runCatching rather than propagated.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun TrashActivity.recordDeleteReceipts(rows: List<CloudBatchOperation>, context: HomeDeleteContext) {
    // A failure while recording receipts is ignored; the local recovery view is refreshed either way.
    runCatching { homeDeleteRecovery.recordReceipts(rows, context) }
    // Runs after recording, successful or not.
    refreshLocalRecovery()
}
