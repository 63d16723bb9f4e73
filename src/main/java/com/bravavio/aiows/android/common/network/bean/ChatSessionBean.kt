package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Bean for a single chat session/channel item from API.
 */
data class ChatSessionBean(
    @SerializedName("channel_id")
    val channelId: String,

    val title: String? = null,

    @SerializedName("title_source")
    val titleSource: String? = null,

    val source: ChatSessionSource? = null,

    @SerializedName("created_at")
    val createdAt: String? = null,

    @SerializedName("last_message_at")
    val lastMessageAt: String? = null,

    @SerializedName("deleted_at")
    val deletedAt: String? = null,

    @SerializedName("expires_at")
    val expiresAt: String? = null,

    @SerializedName("remaining_days")
    val remainingDays: Int? = null,

    val tier: Int? = null,

    @SerializedName("hit_role")
    val hitRole: String? = null,

    @SerializedName("hit_message_id")
    val hitMessageId: String? = null,

    val snippet: String? = null,

    @SerializedName("message_count")
    val messageCount: Int? = null,
)
