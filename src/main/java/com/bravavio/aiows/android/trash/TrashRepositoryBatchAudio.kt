/*
 * Runs a trash restore or purge over audio cards in chunks, sending one batch request per chunk in
 * order and collecting per-card results into a BatchOutcome. The counters and lists declared below
 * are shared by every chunk, and finish() builds the outcome from them at each exit. Each chunk
 * follows a fixed order: token check, pending registration with deletion, a second token check,
 * the remote call, an account and token recheck, result matching, per-card callbacks, then a
 * progress report. On any exit, the finally block may post a card refresh.
 */
package com.bravavio.aiows.android.trash

import android.util.Log
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CardTrashAction
import com.bravavio.aiows.android.common.network.bean.CardTrashBatchRequest
import com.bravavio.aiows.android.trans.longrecording.LongRecordingReviews
import kotlinx.coroutines.rx3.await
import java.util.concurrent.CancellationException

/** 批量音频操作（restore / purge）：分片顺序执行 + 逐 item 结果处理。
 *  全部响应归属当前账号；账号切走后一律不写入。
 *
 *  [accountEpoch] 为用户操作捕获的 token；null 或已作废时直接返回 abortedAccount 结果，不发远程请求。
 *  - 每个分片发请求前先过 [AccountEpochGate.isTokenValid]
 *  - 批接口 await 之后、写入结果之前重校验账号与 token，不符则丢弃本批结果并返回 stale 结果
 *  - 已发起的远程请求不做回滚
 *  - RefreshCardEvent 仅在 restore 有成功项且账号、token 仍有效时于出口处发送
 */
internal suspend fun TrashRepository.batchAudioOutcome(
    cardIds: List<String>,
    accountEpoch: AccountEpochToken?,
    action: String,
): TrashRepository.BatchOutcome {
    // Empty input returns a default outcome before any token check or network call.
    if (cardIds.isEmpty()) return TrashRepository.BatchOutcome()
    // null 或已作废的 token：fail-closed，不以调用时账号发远程请求
    val token = accountEpoch?.takeIf { epochGate.isTokenValid(it) }
        ?: return TrashRepository.BatchOutcome(aborted = true)
    // The owner is captured once and compared after each await, so a response that arrives after
    // an account switch is never written.
    val owner = deletion.currentAccount()
        ?: return TrashRepository.BatchOutcome(aborted = true)
    var total = 0
    val failedCards = ArrayList<Pair<String, String?>>()
    val succeededIds = ArrayList<String>()
    var stale = false

    // This reads stale when it is called, so every path sets stale before calling finish.
    fun finish(abortedAccount: Boolean): TrashRepository.BatchOutcome {
        return TrashRepository.BatchOutcome(total, failedCards, abortedAccount, stale, succeededIds.toList())
    }

    try {
        // Example: 250 ids with a limit of 100 become chunks of 100, 100 and 50.
        val chunks = cardIds.chunked(CardTrashAction.limitOf(action))
        for (chunk in chunks) {
            try {
                // 分片发请求前守卫：作废 token 绝不构造远程请求
                if (!epochGate.isTokenValid(token)) return finish(abortedAccount = true)
                // device-deletion：先登记 pending 再发请求；登记失败则本批全部记入 failed，不调本批接口
                if (!deletion.beforeCardOperation(chunk, action == "purge", owner)) {
                    // The current chunk's ids are added after earlier failures with code
                    // "device-deletion/pending", and the result is aborted. Later chunks are never
                    // sent.
                    return TrashRepository.BatchOutcome(
                        total,
                        failedCards + chunk.map { cardId -> cardId to "device-deletion/pending" },
                        true,
                        stale,
                        succeededIds.toList(),
                    )
                }
                // beforeCardOperation 挂起后重校验 token
                if (!epochGate.isTokenValid(token)) return finish(abortedAccount = true)
                val response = ApiClient.apiService.trashCardsBatch(
                    CardTrashBatchRequest(action = action, cardIds = chunk), accountEpoch = token,
                ).await()
                // await 后重校验账号与 token：任一不符即丢弃本批结果，返回 stale
                if (deletion.currentAccount() != owner || !epochGate.isTokenValid(token)) {
                    // Earlier chunks' successes stay in the outcome; only this chunk's response is
                    // dropped.
                    stale = true
                    return finish(abortedAccount = false)
                }
                val data = response.data
                // A whole-response failure aborts the run, but counts from earlier chunks are
                // kept.
                if (!response.success || data == null) {
                    Log.w("TrashRepository", "batchAudio($action): 整包失败 ${response.error?.code}")
                    return finish(abortedAccount = true)
                }
                // 逐条结果处理——绝不整包判定显示结果
                val itemMatch = data.results.size == chunk.size &&
                    data.results.map { it.cardId }.toSet() == chunk.toSet()
                // Example: a request of [a, b] with results [a, a] matches in size but gives the
                // set {a}, which is not {a, b}, so the run is marked stale.
                if (!itemMatch) {
                    // 结果与请求不一致：按 stale 返回
                    stale = true
                    return finish(abortedAccount = false)
                }
                for (item in data.results) {
                    // After the set check, every cardId equals a requested non-null id.
                    val cardId = requireNotNull(item.cardId)
                    if (item.ok) {
                        // total counts successes only, while failures go to failedCards. Progress
                        // adds the two together.
                        total++
                        succeededIds += cardId
                        // 通知 device-deletion 该卡操作成功
                        deletion.cardOperationSucceeded(cardId, owner)
                        // restore/purge 成功后长录音 review 收尾
                        if (action == "restore") {
                            LongRecordingReviews.cardRestored(context, cardId, token)
                        } else if (action == "purge") {
                            LongRecordingReviews.cardPurged(context, cardId, token)
                        }
                    } else {
                        failedCards += cardId to item.code
                    }
                }
                // Example: a first chunk of 100 with 3 failures in a 250-card run reports (100,
                // 250).
                batchProgress?.invoke(total + failedCards.size, cardIds.size)
            } catch (cancelled: CancellationException) {
                // 协程取消不吞掉，原样抛出
                throw cancelled
            } catch (e: Exception) {
                // Both branches stop the remaining chunks and keep earlier results. Uncertain
                // errors mean the server outcome is unknown, so they report stale instead of
                // aborted.
                when {
                    isUncertain(e) -> {
                        Log.w("TrashRepository", "batchAudio($action) 结果未知（502 / 超时），停止后续分片")
                        stale = true
                        return finish(abortedAccount = false)
                    }

                    else -> {
                        Log.w("TrashRepository", "batchAudio($action) failed: ${e.javaClass.simpleName}")
                        return finish(abortedAccount = true)
                    }
                }
            }
        }
        // Reached only when every chunk was sent and matched.
        return finish(abortedAccount = false)
    } finally {
        // 所有出口统一处理：仅 restore 有成功项且账号、token 仍有效时刷新卡片
        if (action == "restore" && total > 0 &&
            deletion.currentAccount() == owner && epochGate.isTokenValid(token)
        ) {
            // The finally block runs on normal returns, early returns and thrown exceptions,
            // cancellation included.
            EventBusUtils.post(AppEvent.RefreshCardEvent)
        }
    }
}
