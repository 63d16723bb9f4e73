package com.bravavio.aiows.android.common.network

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.CardResult
import com.bravavio.aiows.android.common.network.bean.TodoItem

// ---- Message card types ----

data class MessageCard(
    @SerializedName("card") val card: CardResult,
    @SerializedName("created_by_capability") val createdByCapability: String
) {
    /**
     * Of the fields in Card, only cardType is declared nullable.
     */
    data class Card(
        @SerializedName("type") val type: String,
        @SerializedName("card_type") val cardType: String?,
        @SerializedName("card_id") val cardId: String,
        @SerializedName("user_id") val userId: String,
        @SerializedName("title") val title: String,
        @SerializedName("payload") val payload: Payload
    )

    data class Payload(
        @SerializedName("title") val title: String,
        @SerializedName("markdown") val markdown: String = "",
        @SerializedName("summary") val summary: String = "",
        @SerializedName("items") val items: List<TodoItem>? = null
    )
}
