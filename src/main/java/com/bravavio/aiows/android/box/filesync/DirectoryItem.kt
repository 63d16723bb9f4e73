/*
 * MR20 catalog event carrying one directory entry name for a request.
 */
package com.bravavio.aiows.android.box.filesync

internal data class DirectoryItem(
    override val identity: Mr20CatalogRequestIdentity,
    val name: String,
) : Mr20CatalogEvent
