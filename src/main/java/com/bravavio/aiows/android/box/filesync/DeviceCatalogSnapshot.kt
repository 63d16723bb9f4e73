/*
 * Pairs a catalog scope with its directories as one immutable value compared by field.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceCatalogSnapshot(
    val scope: Mr20CatalogScope,
    val directories: List<DeviceCatalogDirectory>,
)
