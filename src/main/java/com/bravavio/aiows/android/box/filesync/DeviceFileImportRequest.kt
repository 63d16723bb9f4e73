/*
 * Bundles what DeviceFileImportEngine.start receives: task identity, files and optional start
 * context.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * originalBatchFileCount defaults to files.size only at construction, so copy() with fewer files
 * keeps the earlier count; initialSubmissionAllowed defaults to always true.
 */
data class DeviceFileImportRequest(
    val identity: ImportTaskIdentity,
    val files: List<ImportTaskFile>,
    val originalBatchFileCount: Int = files.size,
    val catalogSessionEpoch: Long? = null,
    val startOrigin: SyncStartOrigin? = null,
    val admission: DeviceImportStartAdmission? = null,
    val manualSelectionId: String? = null,
    val originalResumeFence: DeviceImportResumeFence? = null,
    val initialSubmissionAllowed: () -> Boolean = { true },
    val liveFiles: (() -> List<ImportTaskFile>?)? = null,
    val pendingManualAdmission: (() -> Boolean)? = null,
    val recoveryNotice: TransferRecoveryNotice? = null,
    val explicitWifiBleReturnToken: Any? = null,
)
