package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/**
 * Check success before data; hasMore and nextCursor give the cursor for the next page.
 */
data class TodoListResponse(
    val success: Boolean = false,
    val data: List<TodoDto> = emptyList(),
    @SerializedName("has_more") val hasMore: Boolean = false,
    @SerializedName("next_cursor") val nextCursor: String? = null,
    val error: TodoApiError? = null
)
