package com.bravavio.aiows.android.box.filesync

/**
 * Snapshot of an interrupted Wi-Fi transfer that a recovery may pick up; the file is identified by
 * session epoch, file key and source size.
 */
internal data class Mr20WifiRecoveryExit(
    val identity: ImportTaskIdentity,
    val step: Mr20WifiRecoveryStep,
    val catalogSessionEpoch: Long,
    val fileKey: String,
    val sourceSize: Long,
    /**
     * Opaque control token carried along with the recovery; compared by equality.
     */
    val controlToken: Any? = null,
    /**
     * Origin of the interrupted sync, if known.
     */
    val startOrigin: SyncStartOrigin? = null,
    val manualSelectionId: String? = null,
    /**
     * Resume fence of the original attempt, if any.
     */
    val originalResumeFence: DeviceImportResumeFence? = null,
    /**
     * Recovery restarts the file from offset zero instead of resuming.
     */
    val restartFromZero: Boolean = false,
    /**
     * Recovery keeps the already verified checkpoint.
     */
    val preserveVerifiedCheckpoint: Boolean = false,
)
