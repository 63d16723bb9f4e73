/*
 * Request body that sends the audio as a non-null string under the audio_data key.
 */
package com.bravavio.aiows.android.memory.network.bean

import com.google.gson.annotations.SerializedName

data class VoiceprintAudioUploadRequest(
    @SerializedName("audio_data") val audioData: String
)
