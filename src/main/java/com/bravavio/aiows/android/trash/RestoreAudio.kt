/*
 * Restores one card from trash with the same guard sequence as the purge path: epoch token and
 * current account on entry, the account-level deletion gate, a token re-check before the request,
 * and an account and token re-check after it. A successful response for the unchanged account
 * records the operation, clears the card's long-recording review state and posts a list refresh
 * event. Every exception other than cancellation is passed to toFailure; there is no Uncertain
 * branch for exceptions here.
 */
package com.bravavio.aiows.android.trash

import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import com.bravavio.aiows.android.trash.TrashRepository.OpResult
import kotlinx.coroutines.rx3.await
import java.util.concurrent.CancellationException

/**
 * 从回收站恢复音频卡片。
 */
internal suspend fun TrashRepository.restoreAudioOp(accountEpoch: AccountEpochToken?, cardId: String): OpResult {
    val token = accountEpoch?.takeIf { epochGate.isTokenValid(it) }
        ?: return OpResult.Failure("account/changed", false)
    val account = deletion.currentAccount() ?: return OpResult.Failure("account/changed", false)
    return try {
        if (!deletion.beforeCardOperation(listOf(cardId), false, account)) {
            return OpResult.Failure("device-deletion/pending", false)
        }
        if (!epochGate.isTokenValid(token)) return OpResult.Failure("account/changed", false)
        val resp = ApiClient.apiService.restoreCard(cardId, token).await()
        if (
            deletion.currentAccount() != account ||
            !epochGate.isTokenValid(token)
        ) {
            // The result cannot be tied to this account, so none of the success side effects run.
            return OpResult.Uncertain
        }
        if (!resp.success) {
            OpResult.Failure(resp.error?.code, false)
        } else {
            deletion.cardOperationSucceeded(cardId, account)
            // 恢复后解除该卡片的长录音回顾墓碑。
            LongRecordingReviews.cardRestored(context, cardId, token)
            // 通知主列表刷新
            EventBusUtils.post(AppEvent.RefreshCardEvent)
            OpResult.Success
        }
    } catch (e: CancellationException) {
        throw e // 协程取消必须重抛
    } catch (e: Exception) {
        toFailure("restoreAudio", e)
    }
}
