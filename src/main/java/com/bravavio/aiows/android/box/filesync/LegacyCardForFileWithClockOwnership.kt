/*
 * Attaches a created card to a device file and runs the ownership barrier. The card id and object
 * key are written onto the entity, and the status is set to 6. Then BoxCardOwnershipPublishBarrier
 * gets three steps: persist the claim, publish the home card, and start the offline bind on the
 * main thread. Only an OWNERSHIP_PERSIST_FAILED result triggers cleanup: the in-flight claim is
 * released, the service may stop, and ordered queue recovery is scheduled.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun FileSyncService.legacyCardForFileWithClockOwnership(
    cardFileInfoEntity: CardFileInfoEntity,
    cardId: String,
    objectKey: String,
    cardVo: CardVo,
    ownerEpochToken: AccountEpochToken?,
    diagnosticContext: TransferLogContext?,
    authManager: ProxyAuthManager,
    ownerUserId: String
) {
    // Only cancellation is caught. Any other exception propagates with no release or recovery.
    try {
        Log.i(
            "FileSyncService",
            "[盒子建卡提交] begin file=${cardFileInfoEntity.diagnosticFileToken()} card=${DiagnosticToken.cardToken(cardId)}"
        )
        // These fields are set on the in-memory entity before the barrier, so each step sees the
        // new card id, object key and status 6.
        cardFileInfoEntity.cardId = cardId
        cardFileInfoEntity.objectKey = objectKey
        cardFileInfoEntity.status = 6
        val ownershipResult = BoxCardOwnershipPublishBarrier.execute(
            persistOwnership = { legacyCardClaimStep(this, cardFileInfoEntity, cardId) },
            publishHomeCard = {
                legacyCardPublishStep(
                    this,
                    cardFileInfoEntity,
                    cardVo,
                    ownerEpochToken,
                    authManager,
                    ownerUserId,
                    cardId
                )
            },
            startOfflineBind = {
                withContext(Dispatchers.Main) {
                    // withContext switches to Dispatchers.Main, so this lambda suspends until the
                    // main-thread step returns.
                    legacyCardMainThreadStep(
                        cardFileInfoEntity,
                        cardId,
                        cardVo,
                        objectKey,
                        diagnosticContext
                    )
                }
            }
        )
        // Any other result leaves the in-flight claim held.
        if (ownershipResult == BoxCardOwnershipPublishResult.OWNERSHIP_PERSIST_FAILED) {
            releaseInFlightClaim(inFlightClaimKey(cardFileInfoEntity))
            maybeStopWhenPipelineDrained()
            BoxRecoveryWorker.scheduleOrderedQueueRecovery(
                applicationContext,
                diagnosticContext?.asBatchIdentity()
            )
        }
    } catch (e: CancellationException) {
        // Cancellation releases the claim and schedules recovery just as a persist failure does,
        // but it skips maybeStopWhenPipelineDrained.
        releaseInFlightClaim(inFlightClaimKey(cardFileInfoEntity))
        BoxRecoveryWorker.scheduleOrderedQueueRecovery(
            applicationContext,
            diagnosticContext?.asBatchIdentity()
        )
        // Rethrowing keeps coroutine cancellation propagating to the caller.
        throw e
    }
}
