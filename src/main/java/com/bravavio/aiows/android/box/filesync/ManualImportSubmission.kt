/*
 * Holds a manual import request with its scope, session epoch and dismissal plan, plus any
 * uploaded files and their object keys.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.ImportDismissalPlan
import java.util.UUID

/**
 * Each new instance gets a fresh random requestId, but copy() keeps the existing one unless
 * another is passed.
 */
data class ManualImportSubmission(
    val scope: DeviceImportPresentationScope,
    val sessionEpoch: Long,
    val request: ManualImportRequest,
    val dismissal: ImportDismissalPlan,
    val uploadedFiles: List<DeviceFileSyncManager.DeviceFile> = emptyList(),
    val objectKeys: Map<String, String> = emptyMap(),
    val requestId: String = "manual-${UUID.randomUUID()}",
)
