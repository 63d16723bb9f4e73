package com.bravavio.aiows.android.common.network.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Audio reference asset metadata.
 */
data class AudioRefData(
    @SerializedName(alternate = ["size"], value = "file_size")
    var size: Long? = null,
    @SerializedName("format")
    var format: String? = null,
    @SerializedName("channels")
    var channels: Int? = null,
    @SerializedName("sample_rate")
    var sampleRate: Int? = null,
    @SerializedName("cloud_url")
    var cloudUrl: String? = null,
    @SerializedName("object_key")
    var objectKey: String? = null,
    @SerializedName("local_path")
    var localPath: String? = null,
    @SerializedName("recording_audio_file_name")
    var recordingAudioFileName: String? = null,
    @SerializedName("duration_ms")
    var durationMs: Long? = null,
) : Serializable
