/*
 * Scans one device directory for file management and returns its outcome, or null for a blank path
 * or an empty result.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.R
import kotlinx.coroutines.sync.withLock

internal suspend fun DeviceFileSyncManager.scanDeviceFileOutcomeForManage(dir: String): DeviceFileCatalog.DirScanOutcome? {
    val path = dir.trim()
    if (path.isEmpty()) return null
    ensureDeviceFileManageAllowed()
    val mac = currentDeviceFileManageMac()
    enterDeviceFileManageRead(mac)
    return try {
        // The recording check and the scan both run under fileListMutex.
        fileListMutex.withLock {
            if (deviceFileCatalog.checkDeviceRecordingStatus()) {
                throw IllegalStateException(context.getString(R.string.device_file_manage_recording))
            }
            deviceFileCatalog.scanDirectoriesWithOutcome(listOf(path)).firstOrNull()
        }
    } finally {
        // Runs after enterDeviceFileManageRead whether the scan returns or throws.
        finishFileCheck("文件管理目录文件读取")
    }
}
