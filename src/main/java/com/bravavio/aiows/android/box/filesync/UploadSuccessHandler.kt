/*
 * After a successful upload, sets the entity's status to 3 and persists it on the IO dispatcher.
 * It then switches to the main dispatcher to create the card.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FileSyncService.handleUploadSuccess(
    cardFileInfoEntity: CardFileInfoEntity,
    diagnosticContext: TransferLogContext?,
    objectKey: String?,
    syncContext: Mr20SyncBatchContext?
) {
    cardFileInfoEntity.status = 3
    try {
        withContext(Dispatchers.IO) {
            persistCardFileInfoStep(cardFileInfoEntity)
        }
        Log.d("FileSyncService", "持久化 STATUS_UPLOAD 完成: ${cardFileInfoEntity.diagnosticFileToken()}")
    } catch (e: Exception) {
        // A persistence failure is only logged; card creation still runs, so the stored row may
        // lag behind the in-memory status 3.
        Log.e("FileSyncService", "持久化 STATUS_UPLOAD 失败,仍继续建卡: exception=${e.diagnosticException()}")
    }
    // Card creation runs on the main dispatcher after the persist attempt has finished, whether or
    // not that attempt succeeded.
    withContext(Dispatchers.Main) {
        createCardAfterUpload(
            cardFileInfoEntity,
            diagnosticContext,
            objectKey,
            syncContext
        )
    }
}
