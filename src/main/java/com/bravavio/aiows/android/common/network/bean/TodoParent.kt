package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson fills cardType only for the listed wire names; any other value leaves it null.
 */
data class TodoParent(
    @SerializedName("card_id") val cardId: String,
    @SerializedName("card_type") val cardType: TodoParentType,
    val title: String = "",
    @SerializedName("meeting_time") val meetingTime: String? = null
)
