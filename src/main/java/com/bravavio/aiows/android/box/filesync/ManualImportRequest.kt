/*
 * A manual import is either a list of HeraClip device files or an Mr20 catalog selection.
 */
package com.bravavio.aiows.android.box.filesync

sealed interface ManualImportRequest {
    data class HeraClip(val files: List<DeviceFileSyncManager.DeviceFile>) : ManualImportRequest

    data class Mr20(val selection: Mr20CatalogSelection) : ManualImportRequest
}
