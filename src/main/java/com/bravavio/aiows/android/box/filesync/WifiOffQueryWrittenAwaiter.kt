package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred

/**
 * 无返回值，仅充当回执 QUERY 帧写入完成的挂起点。
 */
internal suspend fun awaitWifiOffQueryWritten(queryWritten: CompletableDeferred<Unit>) = queryWritten.await()
