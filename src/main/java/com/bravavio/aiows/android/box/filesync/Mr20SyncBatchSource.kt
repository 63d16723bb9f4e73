/*
 * Inputs for creating a sync batch: scope, device, selection, the create request and session
 * manifests keyed by string.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSyncBatchCreateRequest

data class Mr20SyncBatchSource(
    val scope: Mr20SyncBatchScope,
    val deviceId: Int,
    val selectionId: String,
    val request: RecordingSyncBatchCreateRequest,
    val manifests: Map<String, RecordingSessionRequest>,
    val retryOfBatchId: String? = null
)
