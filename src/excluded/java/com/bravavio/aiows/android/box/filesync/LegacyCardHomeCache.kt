/*
 * Runs the post-creation steps for a box card in a fixed order: ping the work, renew the in-flight
 * claim, report transfer status 6, promote any local draft, then write the card into the home
 * cache. Only the cache write is guarded. A null or invalid account epoch token skips it, other
 * exceptions are logged and swallowed, and cancellation is rethrown. Failures in the earlier steps
 * propagate to the caller.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.common.log.DiagnosticToken
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.db.AppDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.trans.CardMapper
import com.bravavio.aiows.android.trans.sanitizeForEntity
import java.util.concurrent.CancellationException

/**
 * 家庭展示缓存：建卡成功后续租、发送成功通知、升格本地草稿，并在账号世代仍有效时
 * 写入 home 卡缓存；缓存失败只记录日志。
 */
internal class LegacyCardHomeCache(
    private val service: FileSyncService,
    private val cardFileInfoEntity: CardFileInfoEntity,
    private val cardVo: CardVo,
    private val ownerEpochToken: AccountEpochToken?,
    private val authManager: ProxyAuthManager,
    private val ownerUserId: String,
    private val cardId: String,
) {
    suspend operator fun invoke() {
        service.pingWork()
        // 写入前续租在途占用
        service.refreshInFlightClaim(service.inFlightClaimKey(cardFileInfoEntity))
        FileSyncService.onFileTransStatus(
            service.applicationContext,
            null,
            cardFileInfoEntity,
            6,
        )
        // Runs before the epoch check, so the draft is promoted even when the home write is later
        // abandoned.
        service.promoteLocalDraftIfNeeded(cardFileInfoEntity, cardVo)
        try {
            val epochToken = ownerEpochToken
            // 账号世代已失效时放弃 home 卡写入
            if (epochToken == null || !authManager.isAccountEpochTokenValid(epochToken)) {
                Log.w(
                    "FileSyncService",
                    "[盒子建卡提交] 账号世代已变更,放弃 home 卡写入 " +
                        "file=${cardFileInfoEntity.diagnosticFileToken()}",
                )
                return
            }
            val cardDao = AppDatabase.getDatabase(service.applicationContext).cardEntityDao()
            // The card is sanitized against the owner user id captured at construction, not
            // against whoever is signed in now.
            val entity = sanitizeForEntity(cardVo, ownerUserId)
            cardDao.insert(CardMapper.INSTANCE.toEntity(entity))
            Log.i(
                "FileSyncService",
                "[盒子建卡提交] home cached file=${cardFileInfoEntity.diagnosticFileToken()} " +
                    "card=${DiagnosticToken.cardToken(cardId)}",
            )
        } catch (exc: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of being logged as a
            // cache failure; on the JVM this is the same type that coroutines throw.
            throw exc
        } catch (exc: Exception) {
            Log.w(
                "FileSyncService",
                "[盒子建卡提交] home cache failed file=${cardFileInfoEntity.diagnosticFileToken()} " +
                    "card=${DiagnosticToken.cardToken(cardId)} exception=${exc.javaClass.simpleName}",
                exc,
            )
        }
    }
}
