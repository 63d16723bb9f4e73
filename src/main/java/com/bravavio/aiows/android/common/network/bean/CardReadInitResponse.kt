package com.bravavio.aiows.android.common.network.bean

/**
 * Response envelope for the read-init call.
 */
data class CardReadInitResponse(
    val success: Boolean,
    val data: CardReadInitData?,
)
