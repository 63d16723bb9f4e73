package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred

/**
 * 等待关闭传输帧写入完成。无返回值，仅充当挂起点。
 */
internal suspend fun awaitShutTransferWritten(writtenLatch: CompletableDeferred<Unit>) = writtenLatch.await()
