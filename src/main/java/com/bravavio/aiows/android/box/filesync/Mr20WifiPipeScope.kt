/*
 * Bundles an import file, its index and the probe tracking its pipe.
 */
package com.bravavio.aiows.android.box.filesync

internal data class Mr20WifiPipeScope(
    val file: ImportTaskFile,
    val index: Int,
    val probe: Mr20WifiPipeProbe
)
