/*
 * One page of chat sessions plus its paging cursor; absent keys fall back to an empty page.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class ChatSessionsData(
    val sessions: List<ChatSessionBean> = emptyList(),
    val total: Int = 0,
    @SerializedName("has_more") val hasMore: Boolean = false,
    @SerializedName("next_cursor") val nextCursor: String? = null,
)
