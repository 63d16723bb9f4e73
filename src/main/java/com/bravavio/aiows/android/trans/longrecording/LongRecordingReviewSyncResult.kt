/*
 * Holds one batch's registered count and has-more flag, read from snake_case JSON keys.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.google.gson.annotations.SerializedName

data class LongRecordingReviewSyncResult(
    @SerializedName("registered_count")
    val registeredCount: Int = -1,
    @SerializedName("has_more")
    val hasMore: Boolean? = null
)
