/*
 * Sealed set of results a catalog step can return: send bytes, finish with a snapshot, fail, or
 * await, so a when must cover each.
 */
package com.bravavio.aiows.android.box.filesync

internal sealed interface Mr20CatalogAction {
    data class Send(
        val identity: Mr20CatalogRequestIdentity,
        val command: ByteArray,
    ) : Mr20CatalogAction

    data class Completed(
        val snapshot: DeviceCatalogSnapshot,
    ) : Mr20CatalogAction

    data class Failed(
        val failure: ProtocolFailure,
    ) : Mr20CatalogAction

    data object Await : Mr20CatalogAction
}
