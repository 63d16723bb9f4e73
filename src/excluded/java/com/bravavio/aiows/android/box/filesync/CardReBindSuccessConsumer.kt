/*
 * Handles the server's reply to a card rebind query and decides what happens next to the file's
 * transfer. A failed reply reports status 8 and calls the callback with 0. A successful reply is
 * routed on the card's meetingTaskStatus to one of three FileSyncService paths: finishing the
 * card, offline binding or periodic polling. The consumer keeps no state beyond its constructor
 * arguments, so each reply is handled on its own.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.log.TransferEvent
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.log.TransferResult
import com.bravavio.aiows.android.common.log.TransferStage
import com.bravavio.aiows.android.common.network.bean.CardVoResponse
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import io.reactivex.rxjava3.functions.Consumer

/**
 * callback is invoked only on an unsuccessful reply; none of the success branches call it.
 */
internal class CardReBindSuccessConsumer(
    private val cardId: String,
    private val service: FileSyncService,
    private val diagnosticContext: TransferLogContext?,
    private val cardFileInfoEntity: CardFileInfoEntity,
    private val callback: ((Int) -> Unit)?
) : Consumer<CardVoResponse> {

    override fun accept(response: CardVoResponse) {
        Log.i(
            "FileSyncService",
            "getCardForReBind result success=${response.success} code=${response.error?.code} " +
                "card=${DiagnosticToken.cardToken(cardId)} meetingTaskStatus=${response.data.payload.temp?.meetingTaskStatus}"
        )
        // An unsuccessful reply returns here before any branch reads the card payload, leaving the
        // entity reported with status 8.
        if (!response.success) {
            callback?.invoke(0)
            service.onFileTransStatus(
                null,
                cardFileInfoEntity,
                8,
                diagnosticContext = diagnosticContext
            )
            return
        }
        // meetingTaskStatus: 2 = card finished, 4 = bind offline, 3 = keep polling
        when {
            // Each branch compares the same value, so the order of checks does not change the
            // outcome; a null temp makes every comparison false and falls through to the else
            // branch.
            response.data.payload.temp?.meetingTaskStatus == 2 -> {
                service.emitCloudDiagnostic(
                    diagnosticContext,
                    TransferEvent.CARD_POLL_TERMINAL,
                    TransferStage.CARD,
                    TransferResult.SUCCESS,
                    mapOf("meetingTaskStatus" to 2)
                )
                service.onFileTransStatus(
                    response.data,
                    cardFileInfoEntity,
                    11,
                    diagnosticContext = diagnosticContext
                )
                // The key ends with the card id from the reply, so card_id "c1" gives
                // box_audio_card_transfer_success_c1. The flag is written after status 11 is
                // reported and before the card is persisted.
                SharedPreferencesUtil.putBoolean(
                    "box_audio_card_transfer_success_" + response.data.card_id,
                    true
                )
                service.persistBoxCardToRoom(response.data)
            }

            response.data.payload.temp?.meetingTaskStatus == 4 -> {
                val objectKey = cardFileInfoEntity.objectKey
                // With no objectKey nothing is bound and no status is reported, so the entity
                // keeps whatever status it already had.
                if (objectKey != null) {
                    service.offlineBind(
                        response.data,
                        objectKey,
                        cardFileInfoEntity.duration,
                        cardFileInfoEntity,
                        diagnosticContext
                    )
                }
            }

            response.data.payload.temp?.meetingTaskStatus == 3 -> {
                service.startGetCardPeriodic(response.data, cardFileInfoEntity, diagnosticContext)
            }

            else -> {
                // Any other status, including a missing temp, is handled the same way as status 4.
                val objectKey = cardFileInfoEntity.objectKey
                if (objectKey != null) {
                    service.offlineBind(
                        response.data,
                        objectKey,
                        cardFileInfoEntity.duration,
                        cardFileInfoEntity,
                        diagnosticContext
                    )
                }
            }
        }
    }
}
