/*
 * Runs the preflight stage for one device audio file: it asks the server for an upload URL, then
 * turns the answer into one BoxOssStageResult. Three early exits return CANCELLED: local test
 * mode, a failed upload gate and a failed request gate. A missing or empty local file, a thrown
 * request error and a success=false reply all go through finishOssFailure. A successful reply is
 * turned into a BoxPreflightDecision, which can reuse an imported card, resume from an already
 * uploaded object, fail, or start the OSS upload. The same CardFileInfoEntity is changed in place
 * and saved at several points along this path, so later stages see its status, object key and card
 * id.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.log.TransferEvent
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.log.TransferStage
import com.bravavio.aiows.android.common.network.TranscriptionQuotaGate
import com.bravavio.aiows.android.common.telemetry.PipelineOutcome
import com.bravavio.aiows.android.common.telemetry.PipelineReason
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.upload.UploadFailureKind
import com.bravavio.aiows.android.upload.UploadFailurePolicy
import com.bravavio.aiows.android.upload.UploadFailurePresentation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.util.concurrent.CancellationException

/**
 * Returns the outcome of the preflight, or of the upload it starts. batchContext may be null and
 * is passed on only to the adopt and success paths. retryCount is used only by
 * uploadBoxFileWithOssSdk.
 */
internal suspend fun FileSyncService.createFileUploadUrlStage(
    deviceFile: DeviceFileSyncManager.DeviceFile,
    cardFileInfoEntity: CardFileInfoEntity,
    diagnosticContext: TransferLogContext,
    batchContext: Mr20SyncBatchContext?,
    retryCount: Int,
): BoxOssStageResult {
    // In local test mode the stage returns before any gate check, IO work or change to the row.
    if (DeviceTransferLocalTestMode.enabled) {
        return BoxOssStageResult.CANCELLED
    }
    // The gate runs on the IO dispatcher. A false result returns CANCELLED before the status is
    // written, so the stored row stays as it was.
    val gated: Boolean = withContext(Dispatchers.IO) {
        checkUploadGate(cardFileInfoEntity)
    }
    if (!gated) {
        return BoxOssStageResult.CANCELLED
    }
    // The telemetry context is built once here and handed to every failure path and to the upload.
    val telemetryContext = withContext(Dispatchers.IO) {
        buildUploadTelemetry(cardFileInfoEntity)
    }
    val audioFileName = BoxFileIdentity.audioFileName(deviceFile.fileName)
    // Status 1 is saved before the local file is checked. A later local-audio or request failure
    // therefore starts from a stored status of 1, unless finishOssFailure changes it.
    persistPipelineStatus(cardFileInfoEntity, 1)
    // A non-blank stored key wins. A null or blank key falls back to a lookup by file name, which
    // may give null. The same value goes into both the request and the upload.
    val previousDeviceKey = cardFileInfoEntity.deviceFileKey
        ?.takeIf { it.isNotBlank() }
        ?: SyncedDeviceFileStore.findKeyByFileName(cardFileInfoEntity.fileName)
    // The file is resolved from the stored audio path, the device's full path, the transcription
    // output directory and the derived audio name.
    val file = resolveBoxUploadFile(
        cardFileInfoEntity.audioFilePath,
        deviceFile.fullPath,
        getSyncOutputDir(),
        audioFileName,
    )
    // A missing path, a directory or a zero-length file is recorded as a terminal LOCAL_AUDIO
    // failure under the failure-budget key, and no network request is made.
    // shouldKeepBailedUnfinished is false because retrying the same file would not help.
    if (!file.isFile || file.length() <= 0L) {
        BoxUploadFailureCountStore.markTerminal(
            applicationContext,
            failureBudgetKey(cardFileInfoEntity),
            UploadFailureKind.LOCAL_AUDIO,
        )
        return finishOssFailure(
            cardInfo = cardFileInfoEntity,
            message = getString(R.string.box_failure_upload),
            shouldKeepBailedUnfinished = false,
            failureKind = UploadFailureKind.LOCAL_AUDIO,
            diagnosticContext = diagnosticContext,
            telemetryContext = telemetryContext,
        )
    }
    val boxFileSyncRequest = buildBoxFileSyncRequest(
        fileName = audioFileName,
        deviceFileKey = previousDeviceKey,
        row = cardFileInfoEntity,
        uploadFile = file,
    )
    // The try block produces the response bean. The return inside it leaves the whole function,
    // not just the try.
    val createFileUploadUrlBean = try {
        val requestGated: Boolean =
            withContext(Dispatchers.IO) {
                // The second gate is checked right before the request. A false result returns
                // CANCELLED while the row keeps the status 1 saved above.
                checkRequestGate(cardFileInfoEntity)
            }
        if (!requestGated) {
            return BoxOssStageResult.CANCELLED
        }
        mFileSyncServiceViewModel.createFileUploadUrl(boxFileSyncRequest).await()
    } catch (cancellationException: CancellationException) {
        throw cancellationException
    } catch (exception: Throwable) {
        Log.e("FileSyncService", "createFileUploadUrl: exception=${exception.diagnosticException()}")
        // The business error code from the classified exception becomes the message. When there is
        // no business error, sourceFailureReason gets null and the default upload-failure string
        // is supplied.
        val rejection = TranscriptionQuotaGate.classify(exception)
        val reason = sourceFailureReason(
            cardInfo = cardFileInfoEntity,
            message = rejection.businessError?.code,
            defaultMessage = getString(R.string.box_failure_upload),
        )
        // Environmental failures keep the card bailed unfinished; the failure kind is
        // derived from the exception text and, for HTTP errors, the status code.
        return finishOssFailure(
            cardInfo = cardFileInfoEntity,
            message = reason,
            shouldKeepBailedUnfinished = UploadFailurePolicy.isEnvironmentalFailure(exception.toString()),
            failureKind = UploadFailurePresentation.kind(
                exception.toString(),
                (exception as? HttpException)?.code(),
            ),
            diagnosticContext = diagnosticContext,
            telemetryContext = telemetryContext,
        )
    }
    // No failure kind or bail flag is passed here, so finishOssFailure uses its default values for
    // a server-side business failure.
    if (!createFileUploadUrlBean.success) {
        Log.e("FileSyncService", "createFileUploadUrl 业务失败(success=false): ${deviceFile.diagnosticFileToken(null)}")
        return finishOssFailure(
            cardInfo = cardFileInfoEntity,
            message = sourceFailureReason(
                cardInfo = cardFileInfoEntity,
                message = createFileUploadUrlBean.error?.code,
                defaultMessage = getString(R.string.box_failure_upload),
            ),
            diagnosticContext = diagnosticContext,
            telemetryContext = telemetryContext,
        )
    }
    val data = createFileUploadUrlBean.data
    Log.d(
        "FileSyncService",
        "createFileUploadUrl: success status=${data.status} alreadyUploaded=${data.already_uploaded} " +
            "recordingSource=${data.recordingSource} file=${deviceFile.diagnosticFileToken(null)}",
    )
    // The decision depends only on status, already_uploaded, object_key and card_id from the
    // response. Each of the four branches gives the function's result.
    return when (
        val decision = resolveBoxPreflightDecision(
            status = data.status,
            alreadyUploaded = data.already_uploaded,
            objectKey = data.object_key,
            cardId = data.card_id,
        )
    ) {
        is BoxPreflightDecision.AlreadyImported -> {
            // The server already has a card for this file, so the upload is settled as a success
            // without any transfer.
            settlePipelineUpload(
                cardInfo = cardFileInfoEntity,
                outcome = PipelineOutcome.SUCCESS,
                reason = PipelineReason.NONE,
            )
            Log.d("FileSyncService", "设备文件云端已导入,跳过上传直接复用卡: ${cardFileInfoEntity.diagnosticFileToken()}")
            cardFileInfoEntity.cardId = decision.cardId
            // The object key is overwritten only when the decision carries one, so a null never
            // clears a key that is already stored.
            decision.objectKey?.let { cardFileInfoEntity.objectKey = it }
            Mr20SyncBatches.pieceAdopted(
                context = applicationContext,
                ctx = batchContext,
                row = cardFileInfoEntity,
                objectKey = decision.objectKey,
                cardId = decision.cardId,
                route = "preflight_already_imported",
            )
            // Marking the device file synced and setting transfer status 10 closes this file's
            // transfer locally.
            SyncedDeviceFileStore.markSynced(cardFileInfoEntity.deviceMac, deviceFile)
            onFileTransStatus(
                cardFileInfoEntity = cardFileInfoEntity,
                status = 10,
            )
            // Card creation and offline binding are both skipped on this path. Each one is still
            // logged as SKIPPED with the reused card's token, so diagnostics show every stage.
            emitCloudDiagnostic(
                diagnosticContext = diagnosticContext,
                event = TransferEvent.CARD_CREATE,
                stage = TransferStage.CARD,
                result = TransferResult.SKIPPED,
                labels = mapOf(
                    "cardToken" to DiagnosticToken.cardToken(decision.cardId),
                    "businessCode" to "-",
                ),
                reason = "already_imported",
            )
            emitCloudDiagnostic(
                diagnosticContext = diagnosticContext,
                event = TransferEvent.OFFLINE_BIND,
                stage = TransferStage.OFFLINE_BIND,
                result = TransferResult.SKIPPED,
                labels = mapOf(
                    "cardToken" to DiagnosticToken.cardToken(decision.cardId),
                    "businessCode" to "-",
                ),
                reason = "already_imported",
            )
            BoxOssStageResult.ALREADY_IMPORTED
        }

        is BoxPreflightDecision.AlreadyUploaded -> {
            // The object is already in storage, so the OSS PUT is skipped and the upload is
            // settled as a success.
            settlePipelineUpload(
                cardInfo = cardFileInfoEntity,
                outcome = PipelineOutcome.SUCCESS,
                reason = PipelineReason.NONE,
            )
            Log.d("FileSyncService", "设备文件云端已上传(already_uploaded),跳过 OSS PUT 补建卡: ${cardFileInfoEntity.diagnosticFileToken()}")
            // The object key is saved before handleUploadSuccess so that the card-creation steps
            // it drives read a row that already holds the key.
            cardFileInfoEntity.objectKey = decision.objectKey
            persistCardFileInfo(cardFileInfoEntity)
            emitCloudDiagnostic(
                diagnosticContext = diagnosticContext,
                event = TransferEvent.MARK_UPLOADED,
                stage = TransferStage.OSS,
                result = TransferResult.SKIPPED,
                labels = mapOf(
                    "httpCode" to "-",
                    "businessCode" to "-",
                ),
                reason = "already_uploaded",
            )
            handleUploadSuccess(
                cardFileInfoEntity = cardFileInfoEntity,
                objectKey = decision.objectKey,
                diagnosticContext = diagnosticContext,
                syncContext = batchContext,
            )
            BoxOssStageResult.ALREADY_UPLOADED
        }

        // A reply that gives no usable object key fails with the default arguments of
        // finishOssFailure.
        BoxPreflightDecision.Invalid -> {
            Log.e(
                "FileSyncService",
                "createFileUploadUrl 响应缺 object_key: ${deviceFile.diagnosticFileToken(null)} status=${data.status}",
            )
            finishOssFailure(
                cardInfo = cardFileInfoEntity,
                message = getString(R.string.box_failure_upload),
                diagnosticContext = diagnosticContext,
                telemetryContext = telemetryContext,
            )
        }

        is BoxPreflightDecision.UploadRequired -> {
            // The key is stored before the upload starts, so a row interrupted during the upload
            // still knows its target object.
            cardFileInfoEntity.objectKey = decision.objectKey
            // Persist the object key before the upload starts.
            persistCardFileInfo(cardFileInfoEntity)
            Log.d("FileSyncService", "数据库记录已更新: ${deviceFile.diagnosticFileToken(null)}")
            // If consent has been withdrawn by now, the in-flight claim is released so that a
            // later attempt can claim the file. The object key saved above remains in the row.
            if (!AiConsentGate.isAccepted()) {
                // Re-check AI consent right before the OSS upload.
                releaseInFlightClaim(inFlightClaimKey(cardFileInfoEntity))
                return BoxOssStageResult.CANCELLED
            }
            // The upload's own result becomes the stage result. retryCount and the device key from
            // above are passed through unchanged.
            uploadBoxFileWithOssSdk(
                file = file,
                cardInfo = cardFileInfoEntity,
                objectKey = decision.objectKey,
                deviceFileKey = previousDeviceKey,
                diagnosticContext = diagnosticContext,
                retryCount = retryCount,
                batchContext = batchContext,
                telemetryContext = telemetryContext,
            )
        }
    }
}

/** Sets the file's pipeline status and stores the row before the preflight goes on. */
private suspend fun FileSyncService.persistPipelineStatus(cardFileInfoEntity: CardFileInfoEntity, status: Int) {
    // The entity is changed in place, so the caller's instance shows the new status after the
    // save.
    cardFileInfoEntity.status = status
    persistCardFileInfo(cardFileInfoEntity)
}

/** The directory the card's synced audio files are written to (the card transcription directory). */
private fun FileSyncService.getSyncOutputDir(): java.io.File = CandidatePartialCleaner.transcriptionDir(applicationContext)
