/*
 * Decides whether a local-box record that has no session id can be handed back to cloud upload
 * retry. The checks run in order and the first failing one returns false; a record is retryable
 * only when it passes every check.
 */
package com.bravavio.aiows.android.upload

import com.bravavio.aiows.android.box.filesync.Mr20PostUploadWait
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/** 判断本地箱中空 session 的记录能否再交给云上传重试。 */
object LocalBoxUploadRetryPolicy {
    fun canRetry(
        row: CardFileInfoEntity?,
        owner: String?,
    ): Boolean {
        if (row == null || owner == null) return false
        if (row.ownerFingerprint != owner) return false
        if (row.id <= 0) return false
        if (!row.sessionId.isNullOrBlank()) return false
        if (!row.isCloudPipelineEligibleForOwner(owner)) return false
        val dt = row.sourceDeviceType
        // A null device type counts as local; any type other than 1 or 3 is rejected.
        val localLike = dt == null || dt == 1 || dt == 3
        if (!localLike) return false
        if (!retryablePhase(row)) return false
        if (RecordingSourceFailure.isTerminal(row.recordingSourceErrorCode)) return false
        return true
    }

    private fun retryablePhase(row: CardFileInfoEntity): Boolean {
        // Status 2 is retryable for any local device type. Otherwise only type 3 with a blank
        // cardId qualifies, and only when it is in the uploaded stage and its failureReason
        // decodes to the cloud-wait state.
        if (row.status == 2) return true
        if (row.sourceDeviceType != 3 || !row.cardId.isNullOrBlank()) return false
        return Mr20PostUploadWait.isUploadedStage(row) &&
            Mr20PostUploadWait.from(row.failureReason) == Mr20PostUploadWait.CLOUD_STATE
    }
}
