/*
 * Response envelope with a success flag, an optional batch list and an optional error.
 */
package com.bravavio.aiows.android.common.network.bean

data class RecordingSyncBatchListResponse(
    val success: Boolean,
    val data: RecordingSyncBatchList? = null,
    val error: Error? = null
)
