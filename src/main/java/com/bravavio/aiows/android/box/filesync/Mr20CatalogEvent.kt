/*
 * Declares catalog events, each carrying the request identity it belongs to.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface Mr20CatalogEvent {
    val identity: Mr20CatalogRequestIdentity
}
