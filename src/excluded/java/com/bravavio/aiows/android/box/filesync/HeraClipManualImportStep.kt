/*
 * Records uploaded files as cloud-owned manual admissions. Each device file key is mapped to a
 * hash of its object key, and the mapping is committed through the import task repository.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/**
 * HERA-CLIP：把已上传文件写成 durable cloud-owner 映射；未被持久记录时失败。
 */
private suspend fun heraClipManualImportStep(
    manualSubmission: ManualImportSubmission,
    coordinator: FileSyncCoordinator,
    uploadedFiles: List<Pair<DeviceFileSyncManager.DeviceFile, CardFileInfoEntity>>
) {
    // The check uses the submission's own list, not the parameter, so an empty submission records
    // nothing.
    if (manualSubmission.uploadedFiles.isEmpty()) return
    // A null key throws before any write happens. Duplicate device keys keep the last pair: two
    // files keyed "a" leave one entry, holding the later hash.
    val fileToObject = uploadedFiles.associate { (_, file) ->
        val deviceFileKey = requireNotNull(file.deviceFileKey)
        val objectKey = requireNotNull(file.objectKey)
        deviceFileKey to manualObjectKeyHash(objectKey)
    }
    val admission = DeviceManualAdmissionMutation.CloudOwned(
        scope = manualSubmission.scope,
        requestId = manualSubmission.requestId,
        fileToObject = fileToObject,
        nowMillis = System.currentTimeMillis()
    )
    // Any result other than Applied throws an IllegalStateException.
    if (coordinator.importTaskRepository.applyManualAdmission(admission)
            !is ImportTaskApplyResult.Applied
    ) {
        error("manual cloud owner receipt was not durably recorded")
    }
}
