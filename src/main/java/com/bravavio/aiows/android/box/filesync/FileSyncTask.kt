package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferLogBatchIdentity

/**
 * 文件同步任务数据类
 */
data class FileSyncTask(
    val outputFile: String,
    val deviceFile: DeviceFileSyncManager.DeviceFile,
    val localCardId: Long? = null,
    val deviceFileKey: String? = null,
    val diagnosticIdentity: TransferLogBatchIdentity? = null,
    val retryCount: Int = 0,
    val sourceStatus: Int = 0,
    val batchContext: Mr20SyncBatchContext? = null
)
