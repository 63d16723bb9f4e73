/*
 * Gson-mapped pause state of voiceprint learning, with the pause time kept as an unparsed string.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintRecordingPauseBean(
    @SerializedName("learning_paused")
    val learningPaused: Boolean = false,
    @SerializedName("paused_at")
    val pausedAt: String? = null
)
