/*
 * Wraps a batch trash reply; data and error stay null when absent.
 */
package com.bravavio.aiows.android.common.network.bean

data class CardTrashBatchResponse(
    val success: Boolean = false,
    val data: CardTrashBatchData? = null,
    val error: Error? = null,
)
