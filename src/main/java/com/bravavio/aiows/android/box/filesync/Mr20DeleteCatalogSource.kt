package com.bravavio.aiows.android.box.filesync

// Enumerates the given directories for the expected catalog scope.
interface Mr20DeleteCatalogSource {
  /**
   * Results are only meaningful for expectedScope; a catalog from another scope should not be
   * trusted as current.
   */
  suspend fun enumerate(
    expectedScope: Mr20CatalogScope,
    directories: List<String>,
  ): Mr20CatalogResult
}
