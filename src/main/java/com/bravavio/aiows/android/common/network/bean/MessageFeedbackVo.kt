/*
 * Holds the stored feedback for a message; Gson reads the snake_case updated_at and message_id
 * keys, and every field may be null.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class MessageFeedbackVo(
    val rating: String? = null,
    val reason: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("message_id") val messageId: String? = null
)
