package com.bravavio.aiows.android.box.filesync

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.common.network.bean.RecordingReimportContext

/**
 * 服务端 "标记已上传" 请求。
 */
data class DeviceFileMarkUploadedRequest(
    @SerializedName("device_file_key") val deviceFileKey: String,
    @SerializedName("object_key") val objectKey: String,
    @SerializedName("file_size") val fileSize: Long,
    @SerializedName("upload_id") val uploadId: String? = null,
    @SerializedName("reimport_context") val reimportContext: RecordingReimportContext? = null
)
