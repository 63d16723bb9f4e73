/*
 * Holds one page of matching chat sessions with a total count, a has-more flag, a next cursor and
 * an optional error.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class AiChatHitGroup(
    val total: Int = 0,
    val items: List<ChatSessionBean> = emptyList(),
    @SerializedName("has_more") val hasMore: Boolean = false,
    val error: String? = null,
    @SerializedName("next_cursor") val nextCursor: String? = null,
)
