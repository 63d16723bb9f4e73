package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class CardPayload(
    val title: String,
    val markdown: String,
    val summary: String?,
    val items: List<TodoItem>? = null,
    @SerializedName("action_items") val actionItems: List<ActionItem>? = null
)
