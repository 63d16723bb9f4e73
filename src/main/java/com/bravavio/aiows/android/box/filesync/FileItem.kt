/*
 * Catalog event for one file: directory, name, time in seconds, size.
 */
package com.bravavio.aiows.android.box.filesync

data class FileItem(
    override val identity: Mr20CatalogRequestIdentity,
    val directory: String,
    val name: String,
    val timeSeconds: Long,
    val sizeBytes: Long,
) : Mr20CatalogEvent
