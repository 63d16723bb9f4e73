/*
 * Passes the file-start preparation on to importTaskRepository.prepareFileStart unchanged, asking
 * it to clear terminal state on success only for HERA_CLIP tasks.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

internal suspend fun FileSyncCoordinator.prepareImportFile(
    fileName: String,
    identity: ImportTaskIdentity,
    explicitOriginalResume: Boolean,
    resumeFence: DeviceImportResumeFence
): Boolean {
    return importTaskRepository.prepareFileStart(
        identity = identity,
        fileName = fileName,
        explicitOriginalResume = explicitOriginalResume,
        resumeFence = resumeFence,
        clearTerminalOnSuccess = identity.deviceType == DeviceType.HERA_CLIP
    )
}
