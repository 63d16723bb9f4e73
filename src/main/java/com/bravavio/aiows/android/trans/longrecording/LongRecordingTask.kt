/*
 * Maps a long-recording task's snake_case JSON fields to Kotlin names; the card, object key,
 * status and confirmation time may be null.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.google.gson.annotations.SerializedName

data class LongRecordingTask(
    @SerializedName("task_id") val taskId: String,
    @SerializedName("card_id") val cardId: String?,
    @SerializedName("oss_object_key") val objectKey: String?,
    val status: String?,
    @SerializedName("long_recording_confirmed_at") val confirmedAt: String? = null,
)
