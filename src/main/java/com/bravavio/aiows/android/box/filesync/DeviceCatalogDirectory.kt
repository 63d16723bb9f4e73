/*
 * Holds one named directory with the catalog files listed under it.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceCatalogDirectory(
    val name: String,
    val files: List<DeviceCatalogFile>,
)
