package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.upload.OssOutcome
import com.bravavio.aiows.android.upload.OssResumableUploader
import com.bravavio.aiows.android.upload.UploadFailureKind
import java.io.File

/*
 * The gates, failure ending and OSS upload that the device file's upload stage
 * (createFileUploadUrlStage) runs, written from its calls.
 */

/** What the stage's endings carry for diagnostics: the row's source device and when the stage began. */
internal data class UploadTelemetry(val sourceDeviceType: Int?, val startedAtMs: Long)

internal fun buildUploadTelemetry(row: CardFileInfoEntity): UploadTelemetry =
    UploadTelemetry(row.sourceDeviceType, System.currentTimeMillis())

/** A row is uploaded only with AI consent and for the account that owns it. */
internal fun FileSyncService.checkUploadGate(row: CardFileInfoEntity): Boolean {
    val owner = currentOwnerFingerprint() ?: return false
    return AiConsentGate.isAccepted() && (row.ownerFingerprint == null || row.ownerFingerprint == owner)
}

/** The same gate again right before the upload URL is requested, since the account can change meanwhile. */
internal fun FileSyncService.checkRequestGate(row: CardFileInfoEntity): Boolean = checkUploadGate(row)

/**
 * Ends the stage with a failed upload: the row keeps the reason and the failed status, and its
 * in-flight claim is released. A row kept bailed unfinished is retried later.
 */
internal suspend fun FileSyncService.finishOssFailure(
    cardInfo: CardFileInfoEntity,
    message: String,
    shouldKeepBailedUnfinished: Boolean = false,
    failureKind: UploadFailureKind = UploadFailureKind.SERVER,
    diagnosticContext: TransferLogContext?,
    telemetryContext: UploadTelemetry?,
): BoxOssStageResult {
    markFailure(cardInfo, message)
    cardInfo.status = CardFileInfoEntity.STATUS_UPLOAD_FAIL
    persistCardFileInfo(cardInfo)
    releaseInFlightClaim(inFlightClaimKey(cardInfo))
    return if (shouldKeepBailedUnfinished) BoxOssStageResult.RECOVERABLE_FAILURE else BoxOssStageResult.TERMINAL_FAILURE
}

/** Puts the device file's audio under the object key the server granted, then records the upload. */
internal suspend fun FileSyncService.uploadBoxFileWithOssSdk(
    file: File,
    cardInfo: CardFileInfoEntity,
    objectKey: String,
    deviceFileKey: String?,
    diagnosticContext: TransferLogContext?,
    retryCount: Int,
    batchContext: Mr20SyncBatchContext?,
    telemetryContext: UploadTelemetry?,
): BoxOssStageResult {
    val uploader = OssResumableUploader.getInstance(applicationContext)
    val checkpointKey = OssResumableUploader.stableCheckpointKey("box", deviceFileKey ?: objectKey)
    return when (val outcome = uploader.upload(file = file, objectKey = objectKey, checkpointKey = checkpointKey)) {
        is OssOutcome.Success, is OssOutcome.AwaitingReview -> {
            uploader.cleanupCheckpoint(checkpointKey)
            handleUploadSuccess(cardInfo, diagnosticContext, objectKey, batchContext)
            BoxOssStageResult.UPLOADED_NOW
        }
        is OssOutcome.Recoverable -> finishOssFailure(cardInfo, outcome.reason, true, UploadFailureKind.NETWORK, diagnosticContext, telemetryContext)
        is OssOutcome.QuotaRejected -> finishOssFailure(cardInfo, outcome.reason, false, UploadFailureKind.SERVER, diagnosticContext, telemetryContext)
        is OssOutcome.BusinessReject -> finishOssFailure(cardInfo, outcome.reason, false, UploadFailureKind.SERVER, diagnosticContext, telemetryContext)
    }
}
