/*
 * Settles the service's upload pipeline and device status from an offline-bind response. A
 * response awaiting review settles as success and reports status 12 without polling. Any other
 * success records a success diagnostic, then fetches the card once if it is already completed or
 * starts periodic polling, and reports status 10. A failure records a failure diagnostic, then
 * either applies the quota wall or marks the file failed and reports status 8.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.log.TransferEvent
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.log.TransferStage
import com.bravavio.aiows.android.common.network.TranscriptionQuotaGate
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.telemetry.PipelineOutcome
import com.bravavio.aiows.android.common.telemetry.PipelineReason
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.FileOfflineBindResponse
import io.reactivex.rxjava3.functions.Consumer

/**
 * Keeps the card, file record and diagnostic context of one bind request, so the response can be
 * matched to them.
 */
class OfflineBindPreparedConsumer(
    private val cardVo: CardVo,
    private val service: FileSyncService,
    private val cardFileInfoEntity: CardFileInfoEntity,
    private val diagnosticContext: TransferLogContext,
) : Consumer<FileOfflineBindResponse> {
    override fun accept(t: FileOfflineBindResponse) {
        Log.i("FileSyncService", "offlineBind result success=${t.success} code=${t.error?.code} card=${DiagnosticToken.cardToken(cardVo.card_id)}")
        // Checked before the general success branch, so a review-pending bind emits no success
        // diagnostic and starts no polling.
        if (t.success && t.data?.isAwaitingReview == true) {
            service.settlePipelineUpload(cardFileInfoEntity, PipelineOutcome.SUCCESS, PipelineReason.NONE)
            // 线上审核：不立即自动转写，也不开轮询。
            service.onFileTransStatus(cardVo, cardFileInfoEntity, 12, false)
            return
        }
        if (t.success) {
            service.settlePipelineUpload(cardFileInfoEntity, PipelineOutcome.SUCCESS, PipelineReason.NONE)
            service.emitCloudDiagnostic(
                diagnosticContext,
                TransferEvent.OFFLINE_BIND,
                TransferStage.OFFLINE_BIND,
                TransferResult.SUCCESS,
                mapOf("cardToken" to DiagnosticToken.cardToken(cardVo.card_id), "businessCode" to (t.error?.code ?: "-")),
            )
            // A null data or a false flag both lead to periodic polling.
            if (t.data?.isAlreadyCompleted == true) {
                service.getCard(cardVo, cardFileInfoEntity, diagnosticContext)
            } else {
                service.startGetCardPeriodic(
                    cardVo,
                    cardFileInfoEntity,
                    diagnosticContext,
                )
            }
            // 本回执只表明「已绑定」，端上状态置为转写中(10)。
            service.onFileTransStatus(cardVo, cardFileInfoEntity, 10, diagnosticContext = diagnosticContext)
        } else {
            val code = t.error?.code
            // The first argument is null, so this decision rests on the business code alone.
            val quotaRejection = TranscriptionQuotaGate.isQuotaRejection(null, code)
            service.emitCloudDiagnostic(
                diagnosticContext,
                TransferEvent.OFFLINE_BIND,
                TransferStage.OFFLINE_BIND,
                TransferResult.FAILURE,
                mapOf("cardToken" to DiagnosticToken.cardToken(cardVo.card_id), "businessCode" to (code ?: "-")),
                reason = service.cloudBusinessReason("offline_bind_rejected", code),
                isUnexpected = !quotaRejection,
            )
            if (quotaRejection) {
                // Returning here skips markFailure and status 8, so a quota rejection is not
                // counted as a bind failure.
                service.applyQuotaWall(cardVo, cardFileInfoEntity, code, t.error?.message, genuineEmptyAudio = false)
                return
            }
            // bind 业务被拒 → 真失败上报
            service.markFailure(cardFileInfoEntity, service.sourceFailureReason(cardFileInfoEntity, code, service.getString(R.string.box_failure_bind)))
            // 端上也给失败回执(8)。
            service.onFileTransStatus(cardVo, cardFileInfoEntity, 8, diagnosticContext = diagnosticContext)
            Log.e("FileSyncService", "offlineBind 业务失败: file=${cardFileInfoEntity.diagnosticFileToken()} code=$code")
        }
    }
}
