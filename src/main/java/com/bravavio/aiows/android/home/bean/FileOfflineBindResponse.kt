/*
 * Models the server's reply to an offline file bind: a success flag with either task data or an
 * error, plus checks that classify the returned task.
 */
package com.bravavio.aiows.android.home.bean

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.Error

/**
 * 文件离线绑定响应
 */
data class FileOfflineBindResponse(
    val success: Boolean,
    val data: Data?,
    val error: Error?
) {
    data class Data(
        @SerializedName("task_id")
        val taskId: String?,
        @SerializedName("card_id")
        val cardId: String?,
        val status: String?,
        @SerializedName("estimated_duration")
        val estimatedDuration: Long?,
        val idempotent: Boolean = false,
        val deduped: Boolean = false,
        @SerializedName("ingest_only")
        val ingestOnly: Boolean = false,
        @SerializedName("confirmation_required")
        val confirmationRequired: Boolean? = null,
        @SerializedName("audio_duration_sec")
        val audioDurationSeconds: Long? = null
    ) {
        /**
         * True for an exact "awaiting_review" status or an explicit true confirmationRequired;
         * null confirmationRequired counts as false.
         */
        fun isAwaitingReview(): Boolean =
            status == "awaiting_review" || confirmationRequired == true

        /**
         * Case-insensitive, so "COMPLETED" matches; a null status yields false.
         */
        fun isAlreadyCompleted(): Boolean =
            status.equals("completed", ignoreCase = true)
    }
}
