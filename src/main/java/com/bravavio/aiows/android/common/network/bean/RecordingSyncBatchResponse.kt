/*
 * Response envelope with a success flag, one optional recording sync batch and an optional error.
 */
package com.bravavio.aiows.android.common.network.bean

data class RecordingSyncBatchResponse(
    val success: Boolean,
    val data: RecordingSyncBatch? = null,
    val error: Error? = null
)
