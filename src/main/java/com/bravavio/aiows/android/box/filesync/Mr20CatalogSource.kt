/*
 * Reads the catalog with suspending calls; unless overridden, the directory list is ignored and
 * the whole catalog is enumerated.
 */
package com.bravavio.aiows.android.box.filesync

interface Mr20CatalogSource {

    suspend fun enumerate(): Mr20CatalogResult

    suspend fun enumerateDirectories(directories: List<String>): Mr20CatalogResult = enumerate()
}
