package com.bravavio.aiows.android.common.network

import com.google.gson.annotations.SerializedName

/**
 * Body of a chat turn. threadId is optional so the first message can start a thread; channelId and
 * clientMessageId are always required.
 */
data class MessageRequest(
    val message: String,
    @SerializedName("thread_id") val threadId: String? = null,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("client_message_id") val clientMessageId: String,
    // Card the user tapped, if any.
    @SerializedName("card_id") val cardId: String? = null,
    // Gson omits the field when this is null and sends `[]` for an empty list,
    // so null and an empty list reach the server differently.
    val citations: List<String>? = null,
    @SerializedName("clarification_response")
    val clarificationResponse: ClarificationResponse? = null,
    // Desired web search state for this turn; transient, so Gson never
    // serializes it into the request body.
    @Transient val webSearch: Boolean = false,
)
