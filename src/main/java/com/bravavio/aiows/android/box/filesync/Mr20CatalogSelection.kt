/*
 * Pairs a catalog scope with the catalog files chosen from it.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20CatalogSelection(
    val scope: Mr20CatalogScope,
    val files: List<DeviceCatalogFile>,
) {

    /**
     * Shorthand for selecting a single file.
     */
    constructor(
        scope: Mr20CatalogScope,
        file: DeviceCatalogFile,
    ) : this(scope = scope, files = listOf(file))
}
