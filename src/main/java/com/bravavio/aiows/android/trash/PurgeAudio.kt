/*
 * Permanently purges one trash card and maps the outcome to an OpResult. The epoch token is
 * checked on entry, again after the account-level deletion gate and before the request, and once
 * more after the response together with the current account. Only a successful response for the
 * unchanged account runs cardOperationSucceeded and the long-recording review cleanup.
 * Cancellation is rethrown, exceptions that isUncertain accepts become Uncertain, and any other
 * exception goes through toFailure.
 */
package com.bravavio.aiows.android.trash

import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import com.bravavio.aiows.android.trash.TrashRepository.OpResult
import kotlinx.coroutines.rx3.await
import java.util.concurrent.CancellationException

/**
 * 永久删除回收站卡片，不可恢复。
 * 成功后同步清理该卡片的长录音回顾。
 */
internal suspend fun TrashRepository.purgeAudioOp(accountEpoch: AccountEpochToken?, cardId: String): OpResult {
    val token = accountEpoch?.takeIf { epochGate.isTokenValid(it) }
        ?: return OpResult.Failure("account/changed", false)
    val account = deletion.currentAccount() ?: return OpResult.Failure("account/changed", false)

    return try {
        // 先过账号级设备删除安全态，未就绪则不发请求。
        if (!deletion.beforeCardOperation(listOf(cardId), true, account)) {
            return OpResult.Failure("device-deletion/pending", false)
        }
        if (!epochGate.isTokenValid(token)) return OpResult.Failure("account/changed", false)
        val resp = ApiClient.apiService.purgeCard(cardId, token).await()
        // 请求期间账号已切换：服务端结果无法归属到当前账号。
        if (
            deletion.currentAccount() != account ||
            !epochGate.isTokenValid(token)
        ) {
            // The server may already have purged the card, so this is reported as Uncertain and no
            // local cleanup runs.
            return OpResult.Uncertain
        }
        if (!resp.success) {
            // The error code is null when the response carries no error object.
            OpResult.Failure(resp.error?.code, false)
        } else {
            deletion.cardOperationSucceeded(cardId, account)
            LongRecordingReviews.cardPurged(context, cardId, token)
            OpResult.Success
        }
    } catch (e: CancellationException) {
        throw e // 协程取消必须重抛，不得当作 OpResult.Failure
    } catch (e: Exception) {
        // 502 / 超时 = 结果未知，不重试。
        if (isUncertain(e)) {
            Log.w("TrashRepository", "purgeAudio 结果未知（502 / 超时），不重试：$cardId")
            return OpResult.Uncertain
        }
        toFailure("purgeAudio", e)
    }
}
