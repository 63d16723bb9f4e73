/*
 * Runs the prepared offline bind only while the given account epoch token is still valid, so a
 * bind started under one account epoch is skipped once that token no longer passes the gate.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

internal suspend fun FileSyncService.offlineBindIfTokenValid(
    reviewEpoch: AccountEpochToken,
    cardVo: CardVo,
    objectKey: String,
    durationSec: Int,
    cardFileInfoEntity: CardFileInfoEntity,
    diagnosticContext: TransferLogContext?
) {
    // When the token is invalid the call returns silently, with no status report or callback.
    if (AccountEpochGates.get(applicationContext).isTokenValid(reviewEpoch)) {
        offlineBindPrepared(
            cardVo,
            objectKey,
            durationSec,
            cardFileInfoEntity,
            diagnosticContext,
            reviewEpoch
        )
    }
}
