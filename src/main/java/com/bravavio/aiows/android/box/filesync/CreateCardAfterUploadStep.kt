/*
 * After an upload, marks the entity with status 3 and then starts card creation for the file.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal fun FileSyncService.createCardAfterUpload(
    cardFileInfoEntity: CardFileInfoEntity,
    diagnosticContext: TransferLogContext?,
    objectKey: String?,
    syncContext: Mr20SyncBatchContext?
) {
    // The status is reported before createCardForFile runs, so observers see status 3 before card
    // creation starts.
    onFileTransStatus(
        cardFileInfoEntity = cardFileInfoEntity,
        status = 3,
        diagnosticContext = diagnosticContext
    )
    createCardForFile(cardFileInfoEntity, objectKey, diagnosticContext, syncContext)
}
