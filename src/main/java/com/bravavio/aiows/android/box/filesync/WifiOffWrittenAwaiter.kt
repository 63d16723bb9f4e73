package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred

/**
 * 无返回值，仅充当「关 WiFi 帧写入完成」的挂起点。
 */
internal suspend fun awaitWifiOffWritten(written: CompletableDeferred<Unit>) = written.await()
