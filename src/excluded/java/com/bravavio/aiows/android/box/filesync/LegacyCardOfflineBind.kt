/*
 * Logs the start of the offline bind with tokenized file and card identifiers, then delegates to
 * the service's offlineBind. It passes the card, the object key, the entity's duration, the entity
 * itself and the optional log context.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/** 记录日志后对盒子卡执行 offlineBind。 */
internal class LegacyCardOfflineBind(
    private val cardFileInfoEntity: CardFileInfoEntity,
    private val cardId: String,
    private val service: FileSyncService,
    private val cardVo: CardVo,
    private val objectKey: String,
    private val diagnosticContext: TransferLogContext?,
) {
    operator fun invoke() {
        Log.i(
            "FileSyncService",
            "[盒子建卡提交] offlineBind start file=${cardFileInfoEntity.diagnosticFileToken()} " +
                "card=${DiagnosticToken.cardToken(cardId)}",
        )
        // Not wrapped in try/catch, so any exception propagates to the caller after the start log
        // has already been written.
        service.offlineBind(
            cardVo, objectKey, cardFileInfoEntity.duration, cardFileInfoEntity, diagnosticContext,
        )
    }
}
