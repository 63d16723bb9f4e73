package com.bravavio.aiows.android.upload

/** STS 响应中的 OSS 写入目标。 */
data class OssUploadTarget(
    val bucket: String,
    val endpoint: String,
)
