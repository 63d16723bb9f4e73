package com.bravavio.aiows.android.trans.longrecording

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Review payload for a long recording card.
 */
data class TranscriptionReviewData(
    val state: String? = null,
    @SerializedName("task_id")
    val taskId: String? = null,
    @SerializedName("duration_sec")
    val durationSeconds: Long? = null
) : Serializable
