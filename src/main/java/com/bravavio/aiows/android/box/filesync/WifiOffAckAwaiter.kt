package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred

/**
 * 等待板端对关 WiFi 帧的回执，返回是否已确认（true=已确认）。
 */
internal suspend fun awaitWifiOffAck(ack: CompletableDeferred<Boolean>) = ack.await()
