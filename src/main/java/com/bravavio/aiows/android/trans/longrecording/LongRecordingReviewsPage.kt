/*
 * Holds one page of remote long-recording reviews, with the total count, the total duration in
 * seconds, and a has-more flag and next cursor for paging. Gson maps the JSON's snake_case names
 * onto the Kotlin fields.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.google.gson.annotations.SerializedName

data class LongRecordingReviewsPage(
    val items: List<LongRecordingRemoteReview> = emptyList(),
    @SerializedName("total_count") val totalCount: Int = 0,
    @SerializedName("total_duration_sec") val totalDurationSeconds: Long = 0,
    @SerializedName("has_more") val hasMore: Boolean = false,
    @SerializedName("next_cursor") val nextCursor: String? = null,
)
