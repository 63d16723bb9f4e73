/*
 * Holds one page of global search hits, grouped as recordings and AI chats, with a paging cursor.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class GlobalSearchData(
    val recordings: RecordingHitGroup? = null,
    @SerializedName("ai_chats")
    val aiChats: AiChatHitGroup? = null,
    @SerializedName("next_cursor")
    val nextCursor: String? = null
)
