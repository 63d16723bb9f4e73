/*
 * Carries paging state for recording-day events, with Gson mapping the snake_case keys next_cursor
 * and has_more onto fields.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

data class RecordingDayEventsPage(
    val snapshot: String,
    val limit: Int,
    @SerializedName("next_cursor") val nextCursor: String?,
    @SerializedName("has_more") val hasMore: Boolean,
)
