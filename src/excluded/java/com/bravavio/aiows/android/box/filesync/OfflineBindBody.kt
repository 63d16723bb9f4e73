/*
 * Registers a long-recording review bind source for a card's audio, then continues the offline
 * bind on the main thread. If any step before that throws, including offlineBindMain itself, it
 * falls back to the hold-unavailable path on the main thread. Cancellation is rethrown, not
 * handled as a failure.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 长录音 hold 评估并登记审核 bindSource；任一步失败时回退到 hold 不可用分支。 */
suspend fun FileSyncService.offlineBindBody(
    cardVo: CardVo,
    objectKey: String?,
    cardFileInfoEntity: CardFileInfoEntity,
    durationSec: Int,
    reviewEpoch: AccountEpochToken,
    diagnosticContext: TransferLogContext,
) {
    try {
        val recordingContext = cardVo.payload.info.recordingContext
        // When the card has a recording context, the caller's objectKey is ignored here even if
        // audioRef is null; in that case the key is null, registration is skipped, and the bind
        // still goes on.
        val effectiveObjectKey = if (recordingContext != null) {
            cardVo.payload.info.audioRef?.objectKey
        } else {
            objectKey
        }
        // A null or blank key skips registration only, not the main-thread bind below.
        if (!effectiveObjectKey.isNullOrBlank()) {
            LongRecordingReviews.attachBindSource(
                context = applicationContext,
                request = FileOfflineBindRequest(
                    cardId = cardVo.card_id,
                    objectKey = effectiveObjectKey,
                    fileSize = cardFileInfoEntity.audioFilePath?.let { File(it).length() } ?: 0L,
                ),
                audioDuration = durationSec.toLong(),
                uploadTitle = cardVo.title ?: "",
                absPath = cardFileInfoEntity.audioFilePath,
                fileName = cardFileInfoEntity.deviceFileKey,
                reviewEpoch = reviewEpoch,
            )
        }
        withContext(Dispatchers.Main) {
            // This receives the caller's objectKey, not effectiveObjectKey.
            offlineBindMain(
                reviewEpoch,
                cardVo,
                objectKey,
                durationSec,
                cardFileInfoEntity,
                diagnosticContext,
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so the generic handler below does not turn cancellation into a hold fallback.
        throw e
    } catch (e: Exception) {
        // Only the exception class name is logged, not its message.
        Log.w("FileSyncService", "long recording hold unavailable: ${e.javaClass.simpleName}")
        withContext(Dispatchers.Main) {
            offlineBindHoldFallback(cardVo, cardFileInfoEntity)
        }
    }
}
