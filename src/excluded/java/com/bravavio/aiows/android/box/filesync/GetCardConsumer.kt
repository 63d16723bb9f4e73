/*
 * Handles one card-lookup response: it logs the result, updates the file's transfer status, emits
 * diagnostics, saves a snapshot of the card and reports a meeting task status to the optional
 * callback. Order matters. A successful response is always passed to considerBondArchive first.
 * After that come two early exits: meeting task status 5 with a recording context, and a failed
 * request. Status 2 and status 4 each get their own status update and persistence. Any other
 * non-null status only reaches the callback. Statuses 11 and 8 go to onFileTransStatus as given.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.log.TransferEvent
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.log.TransferStage
import com.bravavio.aiows.android.common.network.bean.CardVoResponse
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

import io.reactivex.rxjava3.functions.Consumer

internal class GetCardConsumer(
        val card: CardVo,
        val service: FileSyncService,
        val cardFileInfoEntity: CardFileInfoEntity,
        val archiveEpoch: Long,
        val callback: ((Int) -> Unit)?,
        private val diagnosticContext: TransferLogContext?
) : Consumer<CardVoResponse> {

    override fun accept(response: CardVoResponse) {
        // The card is logged through DiagnosticToken.cardToken rather than as a raw id, and the
        // status comes through safe calls, so a missing temp logs as null.
        Log.i(
            "FileSyncService",
            "getCard result success=${response.success} code=${response.error?.code} card=${DiagnosticToken.cardToken(card.card_id)} meetingTaskStatus=${response.data.payload.temp?.meetingTaskStatus}"
        )
        // This runs before every branch below, so the status-5 early return still sees the archive
        // decision.
        if (response.success) {
            service.considerBondArchive(
                cardFileInfoEntity,
                response.data,
                archiveEpoch
            )
        }
        // 带录音上下文且会议任务状态为 5：记录失败原因后结束
        if (response.success
            && response.data.payload.info?.recordingContext != null
            && response.data.payload.temp?.meetingTaskStatus == 5
        ) {
            // The status text is copied onto the entity before onFileTransStatus, so the entity
            // carries the reason when status 11 is recorded. needDeleteCard is false only on this
            // path.
            cardFileInfoEntity.failureReason = response.data.payload.temp?.meetingTaskStatusText
            service.onFileTransStatus(
                response.data,
                cardFileInfoEntity,
                11,
                needDeleteCard = false
            )
            // 持久化卡快照到 Room。
            service.persistBoxCardToRoom(response.data)
            // The return skips the shared callback at the end, so 5 is reported here explicitly.
            callback?.invoke(5)
            return
        }
        if (!response.success) {
            // A failed request reports 0 to the callback before the status update. The update uses
            // the request's card, not response.data.
            callback?.invoke(0)
            service.onFileTransStatus(
                card, cardFileInfoEntity,
                8,
                diagnosticContext = diagnosticContext
            )
            return
        }
        // 会议任务状态 2：转写成功。
        if (response.data.payload.temp?.meetingTaskStatus == 2) {
            // Unlike the status-5 path, the status 2 and status 4 updates pass diagnosticContext
            // through.
            service.emitCloudDiagnostic(
                diagnosticContext, TransferEvent.CARD_POLL_TERMINAL, TransferStage.CARD,
                TransferResult.SUCCESS, mapOf("meetingTaskStatus" to 2)
            )
            service.onFileTransStatus(
                response.data,
                cardFileInfoEntity,
                11,
                diagnosticContext = diagnosticContext
            )
            // 标记该卡音频传输成功
            SharedPreferencesUtil.putBoolean(
                "box_audio_card_transfer_success_${response.data.card_id}", true
            )
            // 持久化卡快照到 Room。
            service.persistBoxCardToRoom(response.data)
        } else if (response.data.payload.temp?.meetingTaskStatus == 4) {
            // 转录失败
            service.emitCloudDiagnostic(
                diagnosticContext, TransferEvent.CARD_POLL_TERMINAL, TransferStage.CARD,
                TransferResult.FAILURE, mapOf("meetingTaskStatus" to 4), "transcription_failed"
            )
            // A failed transcription gets the same status code, 8, as a failed request. It is
            // still saved to Room, unlike the failed-request path.
            service.onFileTransStatus(
                response.data,
                cardFileInfoEntity,
                8,
                diagnosticContext = diagnosticContext
            )
            service.persistBoxCardToRoom(response.data)
        }
        // Every non-null status reaches the callback here, including 2 and 4. For example, status
        // 3 changes no transfer status and calls callback(3). A null status produces no callback.
        if(response.data.payload.temp?.meetingTaskStatus != null){
            callback?.invoke(response.data.payload.temp?.meetingTaskStatus!!)
        }
    }
}
