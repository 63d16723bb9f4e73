package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager

/** 设备文件行 UI 模型 */
internal data class DeviceFileRow(
    val file: DeviceFileSyncManager.DeviceFile,
    val selectionKey: String,
    val recordingEpochMs: Long?,
    val durationText: String,
    val syncState: DeviceFileSyncState,
    val selected: Boolean = false,
    val catalogSizeBytes: Long? = null,
    val deletionLabelRes: Int? = null,
    val partNumber: Int? = null,
    val showsPartNumber: Boolean = true,
    val phoneCopyVerified: Boolean = false,
    val phoneCopyChecked: Boolean = false,
    val cloudCardId: String? = null,
    val cloudAudioState: DeviceFileCloudAudioState = DeviceFileCloudAudioState.UNKNOWN,
    val automaticImportSkipped: Boolean = false,
    val recoveryDeferred: Boolean = false,
    val trashedSourceReimport: Boolean = false,
    val deviceType: DeviceType = DeviceType.HERA_CLIP
)
