package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred

/**
 * 等待当前 state 命令对应的响应
 *
 * @return 响应携带的确认结果
 */
internal suspend fun awaitStateReply(stateReply: CompletableDeferred<Boolean>): Boolean {
    // Suspends until the reply completes, and rethrows if it completed exceptionally.
    return stateReply.await()
}
