/*
 * Catalog event tied to a request identity, carrying only a count.
 */
package com.bravavio.aiows.android.box.filesync

data class FileListCompleted(
    override val identity: Mr20CatalogRequestIdentity,
    val count: Int,
) : Mr20CatalogEvent
