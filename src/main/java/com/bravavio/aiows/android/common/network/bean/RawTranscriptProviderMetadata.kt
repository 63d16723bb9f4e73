package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Metadata that describes the provider that produced the transcript.
 *
 * JSON field names use snake_case.
 *
 * @param meetingDuration Duration of the source meeting.
 * @param meetingTaskId Identifier assigned to the transcription task by the provider.
 * @param meetingTaskUrl Location of the task, if provided.
 */
data class RawTranscriptProviderMetadata(
    @SerializedName("meeting_task_id") val meetingTaskId: String? = null,
    @SerializedName("meeting_duration") val meetingDuration: Long? = null,
    @SerializedName("meeting_task_url") val meetingTaskUrl: String? = null
) : Serializable
