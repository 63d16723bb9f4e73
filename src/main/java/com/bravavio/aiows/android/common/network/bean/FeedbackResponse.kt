package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

/** Answer to POST v3/feedback; a success carries the id the backend gave the report. */
data class FeedbackResponse(
    val success: Boolean = false,
    val data: Data? = null,
    val error: Error? = null,
) {
    data class Data(
        @SerializedName("feedback_id") val feedbackId: String? = null,
    )
}
