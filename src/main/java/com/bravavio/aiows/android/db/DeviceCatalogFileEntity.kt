/*
 * Room row for one file on a device, keyed by device, directory and file name together, with
 * duration and optional size.
 */
package com.bravavio.aiows.android.db

import androidx.room.Entity

/** 设备 catalog 文件元数据（不含二进制内容） */
@Entity(
    tableName = HeraLedgerRoomConfig.TABLE_DEVICE_CATALOG,
    primaryKeys = ["deviceMac", "dir", "fileName"],
)
data class DeviceCatalogFileEntity(
    val deviceMac: String,
    val dir: String,
    val fileName: String,
    val duration: Int,
    val sizeBytes: Long?,
)
