package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardRequest
import com.bravavio.aiows.android.common.network.bean.RecordingSource
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.withContext

/**
 * Creates the card of an uploaded file through the MR20 session submission, or, for a row the
 * submission leaves to the per-file path, binds the object to the card the server holds for its
 * device file (made with its upload URL), else to a card of its own. A submitted session,
 * or a card already holding the file, is read back, cached and polled; a waiting submission is
 * retried by ordered-queue recovery; a retained source stays as the submission left it; any other
 * outcome, or a failed request, ends in status 5 (create failed).
 */
internal fun FileSyncService.createCardForFile(
    cardFileInfoEntity: CardFileInfoEntity,
    objectKey: String?,
    diagnosticContext: TransferLogContext?,
    syncContext: Mr20SyncBatchContext?
) {
    serviceScope.launch {
        try {
            val outcome = Mr20SessionSubmission.submit(applicationContext, cardFileInfoEntity, syncContext)
            val response = when (outcome) {
                is Mr20SessionSubmission.Outcome.Submitted -> fetchMr20SessionCard(outcome)
                is Mr20SessionSubmission.Outcome.ExistingCard -> ApiClient.apiService.getCard(outcome.cardId).await()
                is Mr20SessionSubmission.Outcome.SourceRetained -> return@launch
                is Mr20SessionSubmission.Outcome.Waiting -> {
                    BoxRecoveryWorker.scheduleOrderedQueueRecovery(applicationContext, diagnosticContext?.asBatchIdentity())
                    return@launch
                }
                is Mr20SessionSubmission.Outcome.Rejected -> {
                    markFailure(cardFileInfoEntity, outcome.code)
                    null
                }
                Mr20SessionSubmission.Outcome.Legacy -> (deviceFileCardId(cardFileInfoEntity)?.let { ApiClient.apiService.getCard(it) } ?: ApiClient.apiService.createCard(
                    CardRequest(
                        "transcript", cardFileInfoEntity.title ?: cardFileInfoEntity.fileName, null,
                        recordingSource = RecordingSource.fromDeviceType(cardFileInfoEntity.sourceDeviceType)?.wireValue,
                    )
                )).await().takeIf { it.success && objectKey != null }?.also { created ->
                    val authManager = ProxyAuthManager.getInstance(applicationContext)
                    val ownerUserId = authManager.currentUserId.orEmpty()
                    legacyCardForFileWithClockOwnership(
                        cardFileInfoEntity, created.data.card_id, objectKey!!, created.data,
                        authManager.captureAccountEpochToken(ownerUserId), diagnosticContext, authManager, ownerUserId
                    )
                    return@launch
                }
            }
            if (response == null || !response.success) {
                onFileTransStatus(
                    cardFileInfoEntity = cardFileInfoEntity,
                    status = CardFileInfoEntity.STATUS_CREATE_FAIL,
                    diagnosticContext = diagnosticContext
                )
                return@launch
            }
            val card = response.data
            cardFileInfoEntity.cardId = card.card_id
            cardFileInfoEntity.objectKey = objectKey
            persistCardFileInfo(cardFileInfoEntity)
            persistBoxCardToRoom(card)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onFileTransStatus(
                cardFileInfoEntity = cardFileInfoEntity,
                status = CardFileInfoEntity.STATUS_CREATE_FAIL,
                diagnosticContext = diagnosticContext
            )
        }
    }
}

/** The card the server reports for the row's device file, found by its device file key. */
private suspend fun deviceFileCardId(row: CardFileInfoEntity): String? =
    DeviceFileRemoteStatusRepository.fetchStatuses(row.deviceMac, listOf(DeviceFileSyncManager.DeviceFile(row.deviceDir.orEmpty(), row.fileName, row.duration)))[row.deviceFileKey]
        ?.existingCardId()
