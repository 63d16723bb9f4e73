/*
 * A catalog read yields either a device snapshot or a protocol failure.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface Mr20CatalogResult {

    data class Success(val snapshot: DeviceCatalogSnapshot) : Mr20CatalogResult

    data class Failure(val failure: ProtocolFailure) : Mr20CatalogResult
}
