/*
 * Meets the delete catalog source contract by passing the lease and keys to the coordinator's MR20
 * catalog source for directory enumeration.
 */
package com.bravavio.aiows.android.box.filesync

internal class Mr20DeleteCatalogSourceAdapter(
    private val coordinator: FileSyncCoordinator,
) : Mr20DeleteCatalogSource {
    override suspend fun enumerate(
        lease: Mr20CatalogScope,
        keys: List<String>,
    ): Mr20CatalogResult = coordinator.mr20CatalogSource.enumerateDirectories(lease, keys)
}
