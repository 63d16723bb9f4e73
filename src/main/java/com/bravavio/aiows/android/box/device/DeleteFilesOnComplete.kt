/*
 * Applies a finished delete report: clears the deleting flag, drops deleted files from the loaded
 * and catalog listings and selection, then publishes Complete and rows.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceFileDeleteReport

internal suspend fun DeviceFileManagerViewModel.onComplete(
    ticket: DeviceFilePageReadTicket,
    report: DeviceFileDeleteReport,
) {
    deleting = false
    // A stale ticket only resets the delete state to Idle, leaving caches and selection untouched.
    if (!readIsCurrent(ticket)) {
        _deleteState.value = DeviceFileManagerViewModel.DeleteState.Idle
        return
    }
    clearSelectAllRequest()
    selectedKeys = emptySet()
    val deletedKeys = report.deleted.map { DeviceFileManagerLogic.selectionKey(it) }.toSet()
    loadedFilesByDir.replaceAll { _, files ->
        files.filterNot { DeviceFileManagerLogic.selectionKey(it) in deletedKeys }
    }
    catalogFilesByDir = catalogFilesByDir.mapValues { (_, files) ->
        files.filterNot { DeviceFileManagerLogic.selectionKey(it) in deletedKeys }
    }
    mr20CatalogFilesByKey = mr20CatalogFilesByKey.filterKeys { it !in deletedKeys }
    // Counts from loaded directories overwrite cached ones; directories missing from
    // loadedFilesByDir keep their old count.
    cachedFileCounts = cachedFileCounts + loadedFilesByDir.mapValues { it.value.size }
    _deleteState.value = DeviceFileManagerViewModel.DeleteState.Complete(report)
    publishRows()
}
