package com.bravavio.aiows.android.common.network

import com.google.gson.annotations.SerializedName

/**
 * Clarification response request body
 */
data class ClarificationResponse(
    @SerializedName("assistant_message_id")
    val assistantMessageId: String,

    @SerializedName("clarification_id")
    val clarificationId: String,

    @SerializedName("choice_id")
    val choiceId: String
)
