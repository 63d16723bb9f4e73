package com.bravavio.aiows.android.db

import androidx.room.Entity

/**
 * Per-directory scan metadata: how many files were recorded for the directory and when it was
 * last scanned, per `(deviceMac, dir)`.
 */
@Entity(
    tableName = "catalog_directory",
    primaryKeys = ["deviceMac", "dir"],
)
/**
 * Upserting the same (deviceMac, dir) replaces the earlier row, so only the latest scan is kept.
 */
data class DeviceCatalogDirectoryEntity(
    val deviceMac: String,
    val dir: String,
    val fileCount: Int,
    val scannedAt: Long,
)
