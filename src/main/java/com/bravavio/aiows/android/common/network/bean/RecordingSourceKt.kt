/*
 * Decides the recording source sent with a phone upload: APP's wire value 2, or null.
 */
@file:JvmName("RecordingSourceKt")

package com.bravavio.aiows.android.common.network.bean

/**
 * APP/手机录音上传时计算写入 JSON 的录音来源。
 *
 * 优先级：
 * 1. 本地已存储 `recordingSource`：仅为 `APP` 时写入；卡片/手环来源不写。
 * 2. 有设备文件证据：不写。
 * 3. 服务端已返回来源：仅为 `APP` 时写入；卡片/手环来源不写。
 * 4. 手机侧会话（PHONE/PHONE_OFFLINE 且有 recordingSessionId）：写 `APP`。
 */
internal fun phoneRecordingSource(
    storedSource: Int? = null,
    serverSource: Int? = null,
    uploadType: String? = null,
    recordingSessionId: String? = null,
    hasDeviceEvidence: Boolean = false,
): Int? {
    // A stored value wins even over device evidence; a stored 1 returns null without checking
    // anything else.
    if (storedSource != null) {
        return storedSource.takeIf { it == RecordingSource.APP.wireValue }
    }
    if (hasDeviceEvidence) return null
    if (serverSource != null) {
        return serverSource.takeIf { it == RecordingSource.APP.wireValue }
    }
    // Example: PHONE with session "s1" and no other inputs gives 2.
    if (uploadType !in setOf("PHONE", "PHONE_OFFLINE")) return null
    if (recordingSessionId.isNullOrBlank()) return null
    return RecordingSource.APP.wireValue
}
