package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Request body for the read-init call.
 *
 * Carries the ids of the cards that are still unread.
 */
data class CardReadInitRequest(
    @SerializedName("unread_card_ids")
    val unreadCardIds: List<String>,
)
