/*
 * MR20 catalog event ending a listing, with its reported entry count.
 */
package com.bravavio.aiows.android.box.filesync

internal data class DirectoryListCompleted(
    override val identity: Mr20CatalogRequestIdentity,
    val count: Int,
) : Mr20CatalogEvent
