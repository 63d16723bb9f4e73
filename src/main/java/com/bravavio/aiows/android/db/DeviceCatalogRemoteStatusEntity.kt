/*
 * Room row holding one file's status string and observation time per device; a file key and device
 * pair has one row.
 */
package com.bravavio.aiows.android.db

import androidx.room.Entity

/** 单文件远端状态；`cardId` 可为空 */
@Entity(
    tableName = HeraLedgerRoomConfig.TABLE_DEVICE_CATALOG_REMOTE_STATUS,
    primaryKeys = ["fileKey", "deviceMac"],
)
data class DeviceCatalogRemoteStatusEntity(
    val fileKey: String,
    val deviceMac: String,
    val status: String,
    val observedAt: Long,
    val cardId: String? = null,
)
