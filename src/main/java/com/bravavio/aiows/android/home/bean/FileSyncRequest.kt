package com.bravavio.aiows.android.home.bean

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.RecordingReimportContext
import com.bravavio.aiows.android.common.network.bean.RecordingSourceAdapter

data class FileSyncRequest(
    // Recorded file name.
    // Type: String, required.
    val fileName: String,

    // File identity on the device.
    // Type: String.
    @SerializedName("device_file_key")
    val deviceFileKey: String? = null,

    // Device MAC.
    // Type: String.
    @SerializedName("device_mac")
    val deviceMac: String? = null,

    // Folder on the device.
    // Type: String.
    val dir: String? = null,

    // Recording id.
    // Type: String.
    @SerializedName("recording_id")
    val recordingId: String? = null,

    // File duration.
    val duration: Int? = null,

    // File size in bytes.
    // Type: Long, required.
    @SerializedName("file_size")
    val fileSize: Long,

    // MIME type.
    // Type: String, required.
    @SerializedName("content_type")
    val contentType: String,

    /**
     * 录音来源，序列化时经 [RecordingSourceAdapter] 转换。
     */
    @JsonAdapter(RecordingSourceAdapter::class)
    @SerializedName("recording_source")
    val recordingSource: Int? = null,

    @SerializedName("reimport_context")
    val reimportContext: RecordingReimportContext? = null
)
