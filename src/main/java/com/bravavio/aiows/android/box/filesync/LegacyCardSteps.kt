package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.home.bean.FileOfflineBindRequest

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.rx3.await

/** Stores the card id, object key and status the caller stamped on the ledger row. */
internal suspend fun legacyCardClaimStep(service: FileSyncService, cardFileInfoEntity: CardFileInfoEntity, cardId: String) {
    service.persistCardFileInfo(cardFileInfoEntity)
}

/** Puts the created card in the home cache. */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
internal fun legacyCardPublishStep(
    service: FileSyncService,
    cardFileInfoEntity: CardFileInfoEntity,
    cardVo: CardVo,
    ownerEpochToken: AccountEpochToken?,
    authManager: ProxyAuthManager,
    ownerUserId: String,
    cardId: String
) {
    service.persistBoxCardToRoom(cardVo)
}

/** Binds the uploaded object to the card, which starts its transcription; the row takes the bind's status. */
internal fun FileSyncService.legacyCardMainThreadStep(
    cardFileInfoEntity: CardFileInfoEntity,
    cardId: String,
    cardVo: CardVo,
    objectKey: String,
    diagnosticContext: TransferLogContext?
) {
    serviceScope.launch {
        val bound = runCatching {
            ApiClient.apiService.offlineBind(
                FileOfflineBindRequest(cardId, objectKey, File(cardFileInfoEntity.audioFilePath.orEmpty()).length())
            ).await().success
        }.getOrDefault(false)
        onFileTransStatus(
            cardVo = cardVo,
            cardFileInfoEntity = cardFileInfoEntity,
            status = if (bound) CardFileInfoEntity.STATUS_BIND_OK else CardFileInfoEntity.STATUS_BIND_FAIL,
            diagnosticContext = diagnosticContext
        )
    }
}
