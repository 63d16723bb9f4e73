/*
 * Describes one device catalog file by its directory, name, seconds timestamp and byte size.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceCatalogFile(
    val directory: String,
    val name: String,
    val timeSeconds: Long,
    val sizeBytes: Long,
)
