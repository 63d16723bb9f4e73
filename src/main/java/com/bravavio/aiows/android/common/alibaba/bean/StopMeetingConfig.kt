/*
 * Request to stop a meeting task; taskId is required, while recordingSessionId defaults to null.
 */
package com.bravavio.aiows.android.common.alibaba.bean

import com.google.gson.annotations.SerializedName

data class StopMeetingConfig(
    @SerializedName("taskId")
    val taskId: String,
    @SerializedName("recordingSessionId")
    val recordingSessionId: String? = null
)
