package com.bravavio.aiows.android.box.filesync

// Deletes one device file within the expected catalog scope.
interface Mr20DeleteTransport {
  /**
   * Callers must handle OUTCOME_UNKNOWN, since the device may or may not have deleted the file.
   */
  suspend fun delete(
    file: DeviceFileSyncManager.DeviceFile,
    expectedScope: Mr20CatalogScope,
  ): Mr20DeleteWireResult
}
