/*
 * Starts a device-file transfer from an import request by passing its files, identity, admission
 * and manual-selection data to the sync manager, and returns its Boolean result.
 */
package com.bravavio.aiows.android.box.filesync

internal suspend fun FileSyncCoordinator.runHeraClipImport(
    request: DeviceFileImportRequest
): Boolean {
    return fileSyncManager.startFileSync(
        files = request.files.toDeviceFiles(),
        identity = request.identity,
        admission = request.admission,
        manualSelectionId = request.manualSelectionId,
        manualSelectionManifest = request.liveFiles,
        pendingManualAdmission = request.pendingManualAdmission
    )
}
