/*
 * Holds the playback url from a voiceprint audio response; it is null when absent.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintAudioPlayback(
    @SerializedName("url") val url: String? = null,
)
