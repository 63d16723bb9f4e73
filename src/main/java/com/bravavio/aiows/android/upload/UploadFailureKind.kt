package com.bravavio.aiows.android.upload

/**
 * 上传失败的分类。
 */
enum class UploadFailureKind { NETWORK, SERVER, LOCAL_AUDIO, VERIFICATION, UNKNOWN }
