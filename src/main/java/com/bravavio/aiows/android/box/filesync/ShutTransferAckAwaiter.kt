package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred

/**
 * 等待关闭传输的回执结果：true=已确认，false=未确认。
 */
internal suspend fun awaitShutTransferAck(acked: CompletableDeferred<Boolean>): Boolean = acked.await()
