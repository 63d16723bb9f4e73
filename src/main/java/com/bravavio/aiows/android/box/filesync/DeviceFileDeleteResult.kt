package com.bravavio.aiows.android.box.filesync

/**
 * 单个文件删除结果。
 *
 * [file] 原样回带被删文件（[DeviceFileSyncManager.DeviceFile]）。
 * [outcome] 是该文件的逐文件结果（[DeleteOutcome]）。
 */
data class DeviceFileDeleteResult(
    val file: DeviceFileSyncManager.DeviceFile,
    val outcome: DeleteOutcome
)
