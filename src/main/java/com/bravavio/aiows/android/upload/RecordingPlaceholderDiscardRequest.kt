/*
 * Body naming the recording session whose placeholder should be discarded.
 */
package com.bravavio.aiows.android.upload

import com.google.gson.annotations.SerializedName

data class RecordingPlaceholderDiscardRequest(
    @SerializedName("recording_session_id")
    val recordingSessionId: String,
)
