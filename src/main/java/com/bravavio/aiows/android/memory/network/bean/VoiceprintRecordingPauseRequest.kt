/*
 * Request body carrying only the learning_paused flag, which has no default.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintRecordingPauseRequest(
    @SerializedName("learning_paused")
    val learningPaused: Boolean
)
