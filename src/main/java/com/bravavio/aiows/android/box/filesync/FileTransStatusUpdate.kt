/*
 * Applies one transfer status change to a card file. It stores the status and then frees,
 * refreshes or drops the in-flight claim. For uploads without a session, it charges failures to a
 * per-file budget, which leads to an event and a notification, or to recovery scheduling. The
 * pipeline is settled as failed when the budget is terminal or the status is 9. Every path ends in
 * FileSyncService.onFileTransStatus, except the early return for entities outside the cloud
 * pipeline.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.RecordingSourceFailure
import com.bravavio.aiows.android.common.notification.NotificationAlertHelper
import com.bravavio.aiows.android.common.telemetry.PipelineOutcome
import com.bravavio.aiows.android.common.telemetry.PipelineReason
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.upload.BoxFailureAction
import com.bravavio.aiows.android.upload.UploadFailureKind

private const val TAG = "FileSyncService"

/**
 * A null entity skips the persistence, claim, budget and settlement steps, so only the final
 * callback runs.
 */
internal class FileTransStatusUpdate(
    private val cardFileInfoEntity: CardFileInfoEntity?,
    private val status: Int,
    private val service: FileSyncService,
    private val countAsFileFailure: Boolean,
    private val recoverableNetworkFailure: Boolean,
    private val scheduleRecovery: Boolean,
    private val diagnosticContext: TransferLogContext?,
    private val failureKind: UploadFailureKind,
    private val cardVo: CardVo?
) {
    suspend operator fun invoke() {
        val entity = cardFileInfoEntity
        if (entity != null) {
            // The status is set before ensureFailureReason and persistence, so both of them see
            // the new value.
            entity.status = status
            service.ensureFailureReason(entity, status)
            service.persistCardFileInfo(entity)
            // If either flag is false, the entity counts as outside the cloud pipeline.
            if (!entity.permitsCloudProcessing || !entity.cloudPipelineReleased) {
                // 未进入云端流水线：释放占用后直接结束，不再走后续失败处理与状态回调
                service.releaseInFlightClaim(service.inFlightClaimKey(entity))
                service.clearManualRetry(service.failureBudgetKey(entity))
                service.maybeStopWhenPipelineDrained()
                return
            } else if (status in service.terminalClaimReleaseStatuses) {
                // Statuses in terminalClaimReleaseStatuses free the claim and may let the service
                // stop. Any other status only refreshes the claim.
                service.releaseInFlightClaim(service.inFlightClaimKey(entity))
                service.maybeStopWhenPipelineDrained()
            } else {
                service.refreshInFlightClaim(service.inFlightClaimKey(entity))
            }
        }

        // Status 10 or 11 resets both the stored failure count and the manual retry mark for this
        // file's budget key.
        if (cardFileInfoEntity != null &&
            (status == 10 ||
                status == 11)
        ) {
            BoxUploadFailureCountStore.clear(
                service.applicationContext,
                service.failureBudgetKey(cardFileInfoEntity)
            )
            service.clearManualRetry(service.failureBudgetKey(cardFileInfoEntity))
        }

        // Only entities with a null or blank sessionId and status 2, 5 or 8 go through budget
        // accounting.
        if (cardFileInfoEntity != null &&
            cardFileInfoEntity.sessionId.isNullOrBlank() &&
            (status == 2 ||
                status == 5 ||
                status == 8)
        ) {
            // This is read before clearManualRetry runs at the end of the block, which would
            // otherwise hide it.
            val manualRetryInFlight =
                service.isManualRetryInFlight(service.failureBudgetKey(cardFileInfoEntity))
            // If the file is already terminal through its source error code or its stored count,
            // it is neither counted again nor notified.
            if (RecordingSourceFailure.isTerminal(cardFileInfoEntity.recordingSourceErrorCode) ||
                BoxUploadFailureCountStore.isTerminal(
                    service.applicationContext,
                    service.failureBudgetKey(cardFileInfoEntity)
                )
            ) {
                Log.d(
                    TAG,
                    "盒子文件已达终态失败阈值,跳过重复计数与通知: ${cardFileInfoEntity.diagnosticFileToken()}(status=$status)"
                )
            } else if ((countAsFileFailure || recoverableNetworkFailure) && !manualRetryInFlight) {
                // A failure is counted only when it is flagged as a file or recoverable network
                // failure and no manual retry is running. The store returns the new count and the
                // resulting action.
                val failure = BoxUploadFailureCountStore.recordFailure(
                    service.applicationContext,
                    service.failureBudgetKey(cardFileInfoEntity),
                    recoverableNetworkFailure,
                    failureKind
                )
                if (failure.action == BoxFailureAction.TERMINAL) {
                    val reason = "Box upload terminal failure: file=${cardFileInfoEntity.fileName} status=$status count=${failure.count}"
                    // A terminal recoverable network failure only logs. The event and the user
                    // notification are sent only for other failures.
                    if (recoverableNetworkFailure) {
                        Log.w(TAG, "网络尝试窗口已暂停，等待新联网或前台信号；录音与断点保留")
                    } else {
                        Log.e(
                            TAG,
                            "Box upload terminal failure: file=${cardFileInfoEntity.diagnosticFileToken()} status=$status count=${failure.count}"
                        )
                        EventBusUtils.post(
                            AppEvent.UploadFailedEvent(
                                cardFileInfoEntity.cardId.orEmpty(),
                                reason
                            )
                        )
                        NotificationAlertHelper.notifyBoxUploadFailed(
                            service.applicationContext,
                            cardFileInfoEntity.fileName
                        )
                    }
                } else if (scheduleRecovery) {
                    // For a non-terminal outcome, recovery runs only when requested. Its batch
                    // identity comes from diagnosticContext, or is null when that context is
                    // absent.
                    BoxRecoveryWorker.scheduleRetry(
                        service.applicationContext,
                        diagnosticContext?.let { service.asBatchIdentity(it) }
                    )
                }
            } else {
                // 不计入文件失败预算，仅记录原因并按需调度恢复
                val tag = if (manualRetryInFlight) "用户手动重试" else "环境性失败"
                Log.i(
                    TAG,
                    "[失败归因] 不计入文件失败预算($tag): ${cardFileInfoEntity.diagnosticFileToken()}(status=$status) reason=${cardFileInfoEntity.failureReason.orEmpty()}"
                )
                if (scheduleRecovery) {
                    BoxRecoveryWorker.scheduleRetry(
                        service.applicationContext,
                        diagnosticContext?.let { service.asBatchIdentity(it) }
                    )
                }
            }
            // The manual retry mark is cleared in every branch, so it covers just this one
            // outcome.
            service.clearManualRetry(service.failureBudgetKey(cardFileInfoEntity))
            // This check runs again after recording, so a failure that has just reached the
            // threshold is settled here too.
            if (BoxUploadFailureCountStore.isTerminal(
                    service.applicationContext,
                    service.failureBudgetKey(cardFileInfoEntity)
                )
            ) {
                service.settlePipelineUpload(
                    cardFileInfoEntity,
                    PipelineOutcome.FAILED,
                    when (failureKind) {
                        UploadFailureKind.NETWORK -> PipelineReason.NETWORK_UNAVAILABLE
                        UploadFailureKind.SERVER -> PipelineReason.SERVER_REJECTED
                        UploadFailureKind.LOCAL_AUDIO -> PipelineReason.LOCAL_AUDIO_MISSING
                        else -> PipelineReason.UNKNOWN
                    }
                )
            }
        }
        // Status 9 is settled as QUOTA_EXHAUSTED whatever the session or budget state.
        if (status == 9 && cardFileInfoEntity != null) {
            service.settlePipelineUpload(
                cardFileInfoEntity,
                PipelineOutcome.FAILED,
                PipelineReason.QUOTA_EXHAUSTED
            )
        }
        // This call is reached on every path except the early return, including when the entity is
        // null.
        FileSyncService.onFileTransStatus(service, cardVo, cardFileInfoEntity, status)
    }
}
