package com.bravavio.aiows.android.box.filesync

/**
 * Byte progress emitted by device transports for one file of an import task.
 */
data class DeviceTransferByteProgress(
    val identity: ImportTaskIdentity,
    val fileKey: String,
    val received: Long,
    val declared: Long,
)
