/*
 * Gson-mapped page of trashed cards, with paging flags read from the has_more and next_cursor JSON
 * keys.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class TrashedCardsResponse(
    val success: Boolean = false,
    val data: List<TrashedCardBean> = emptyList(),
    @SerializedName("has_more") val hasMore: Boolean = false,
    @SerializedName("next_cursor") val nextCursor: String? = null,
    val total: Int = 0,
    val error: Error? = null,
)
