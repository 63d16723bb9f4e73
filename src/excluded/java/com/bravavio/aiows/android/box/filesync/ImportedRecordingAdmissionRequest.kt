/*
 * Builds one suspendable admission step for an imported recording. If AI consent is given, it
 * packs the recording into an Intent as a device file under a computed key. It then passes that
 * Intent to the service's ordered queue in "per_file" mode, along with any batch context.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Intent

import com.bravavio.aiows.android.common.dialog.AiConsentGate

private class ImportedRecordingAdmissionRequest(
    private val batchContext: Mr20SyncBatchContext?,
    private val service: FileSyncService,
    private val recording: ImportedRecording
) : SuspendFunction0<OrderedQueueAdmission> {
    override suspend fun invoke(): OrderedQueueAdmission {
        // 未同意 AI 条款时不入队
        if (!AiConsentGate.isAccepted()) {
            // Without consent, nothing is built or queued, and the caller receives an EMPTY
            // admission.
            return OrderedQueueAdmission(OrderedQueueAdmissionStatus.EMPTY)
        }
        val intent = Intent().apply {
            // The file name is the recording id plus ".mp3", and a missing duration is sent as 0.
            putExtra(
                "device_file",
                FileSyncParcelable(
                    DeviceFileSyncManager.DeviceFile(
                        recording.deviceDir,
                        "${recording.recordingId}.mp3",
                        recording.durationSec ?: 0
                    )
                )
            )
            putExtra("device_file_key", deviceFileKey(recording))
        }
        // The batch context map uses the same deviceFileKey as the Intent extra, so both carry one
        // shared key; a null context sends an empty map.
        val batchCtxMap: Map<String, Mr20SyncBatchContext> = if (batchContext != null) {
            mapOf(deviceFileKey(recording) to batchContext)
        } else {
            emptyMap()
        }
        return service.admitOrderedQueueFromRoom(
            "per_file",
            intent,
            batchCtxMap
        )
    }
}
