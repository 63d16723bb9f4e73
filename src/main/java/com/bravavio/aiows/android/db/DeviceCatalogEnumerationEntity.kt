package com.bravavio.aiows.android.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The last batch-enumeration state for a `(deviceMac)`: the enumerated directories, serialized in
 * [dirs], and when they were enumerated.
 */
@Entity(tableName = "catalog_enumeration")
data class DeviceCatalogEnumerationEntity(
    @PrimaryKey val deviceMac: String,
    val dirs: String,
    val enumeratedAt: Long,
)
