/*
 * Wraps the list of recording sync batch summaries returned by the server.
 */
package com.bravavio.aiows.android.common.network.bean

data class RecordingSyncBatchList(
    val batches: List<RecordingSyncBatchSummary>
)
