/*
 * Holds one remote long-recording review as Gson maps it from JSON, with snake_case field names,
 * required task and card ids, and optional title, duration and source.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.google.gson.annotations.SerializedName

data class LongRecordingRemoteReview(
    @SerializedName("task_id") val taskId: String,
    @SerializedName("card_id") val cardId: String,
    val title: String? = null,
    @SerializedName("audio_duration_sec") val durationSeconds: Long? = null,
    @SerializedName("recording_source") val recordingSource: String? = null,
)
