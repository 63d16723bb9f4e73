/*
 * Immutable snapshot of one file sync's state, counters, transfer flags and optional failure,
 * identity and progress details, where every field but state has a default so callers set only
 * what applies. An unknown ETA and byte speed default to -1, while the text speed defaults to "0
 * KB/s". Being a data class, copy() yields changed snapshots.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * 文件同步状态数据类
 */
data class FileSyncStatus(
    val state: DeviceFileSyncManager.FileSyncState,
    val fileCount: Int = 0,
    val currentFileIndex: Int = 0,
    val totalFiles: Int = 0,
    val currentFileName: String = "",
    val progress: Float = 0f,
    val errorMessage: String = "",
    val transferBlock: AutomaticImportStartFailure? = null,
    val automaticStartFailure: AutomaticImportStartFailure? = null,
    val automaticStartStatusIdentity: DeviceCatalogCheckIdentity? = null,
    val speed: String = "0 KB/s",
    val boostAvailable: Boolean = false,
    val boostRequested: Boolean = false,
    val actualWifiMode: Boolean = false,
    val wifiAwaitingFirstByte: Boolean = false,
    val wifiState: Int? = null,
    val hotspotBound: Boolean = false,
    val socketConnected: Boolean = false,
    val wifiUnavailableForBatch: Boolean = false,
    val wifiPreparationActive: Boolean = false,
    val wifiBoostBudgetSpent: Boolean = false,
    val wifiBoostIntentPending: Boolean = false,
    val bleRetryAllowed: Boolean = false,
    val bleFileStreamOpen: Boolean = true,
    val etaSeconds: Int = -1,
    val speedBytesPerSec: Long = -1L,
    val pausedByRecording: Boolean = false,
    val identity: ImportTaskIdentity? = null,
    val recoveryNotice: TransferRecoveryNotice? = null,
    val fileByteProgress: DeviceTransferByteProgress? = null,
) {
    /**
     * Returns true only when automaticStartStatusIdentity is present and its matches check against
     * the given scope and session epoch returns true; a null identity yields false.
     */
    fun hasCurrentAutomaticStartStatus(
        scope: DeviceImportPresentationScope?,
        sessionEpoch: Long?,
    ): Boolean = automaticStartStatusIdentity?.matches(scope, sessionEpoch) == true
}
