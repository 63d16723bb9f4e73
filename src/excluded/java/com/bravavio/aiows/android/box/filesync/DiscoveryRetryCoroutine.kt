/*
 * Runs a follow-up file discovery scan for one device session, at most three times. Each round
 * waits, then checks three things before scanning: the session is still valid, any sync in
 * progress allows the scan, and no file check or deletion is running. It scans only if all three
 * pass. The scan's result sets the wait before the next round, or ends the loop.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager.FileCheckAttemptResult
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 发现补偿协程主体。每轮“等 → 复测设备会话仍有效 → 同步闸 → 再触发全量扫描”。
 * 扫描不完整/设备忙时按档位顺延重试（见内联注释）。
 */
internal suspend fun discoveryRetryCoroutine(
    scope: CoroutineScope,
    manager: DeviceFileSyncManager,
    initialDelayMs: Long,
    reason: String,
    coveredGeneration: AtomicLong,
    expectedSession: DeviceSession
) {
        // First wait is the caller's value; later waits are 8 s when busy or 15 s when a scan is
        // incomplete. Example: 2 s, then 8 s (busy), then 15 s (incomplete) gives up after about
        // 25 s.
        var delayMs = initialDelayMs
        for (round in 0 until 3) { // 最多 3 轮
            delay(delayMs)
            // Records the request generation seen after the wait, before any early return.
            coveredGeneration.set(manager.discoveryRetryRequestGeneration.get())
            // 复测设备会话：所属设备连接已结束或正在取消即放弃
            if (!manager.fileDiscoverySessionStillValid(expectedSession)) {
                Log.d("DeviceFileSyncManager", "发现补偿(${reason})放弃:所属设备连接已结束或正在取消")
                return
            }
            // 同步中:登记同步后检查,按规划结果立即执行、交由同步收尾或丢弃
            if (manager.isSyncing.get()) {
                when (manager.registerPostSyncFileCheck()) {
                    // RUN_NOW falls through to the busy check below rather than scanning directly.
                    PostSyncFileCheckPlanner.Action.RUN_NOW -> Unit
                    PostSyncFileCheckPlanner.Action.HANDLED_BY_SYNC_FINISH -> {
                        Log.d("DeviceFileSyncManager", "发现补偿(${reason})已由同步收尾接管")
                        return
                    }
                    PostSyncFileCheckPlanner.Action.DROP -> {
                        Log.w("DeviceFileSyncManager", "发现补偿(${reason})遇同步异常终态，丢弃并等下一个触发点")
                        return
                    }
                }
            }
            if (manager.isCheckingFiles.get() || manager.isDeletionChannelBusy()) {
                Log.d("DeviceFileSyncManager", "发现补偿(${reason})仍忙,顺延(第 ${round + 1}/3 轮)")
                delayMs = 8000L // 第1-2轮仍忙→下一轮8s后;第3轮仍忙→此循环结束、放弃
            } else {
                // Refreshed so the stored generation matches requests seen just before this scan
                // starts.
                coveredGeneration.set(manager.discoveryRetryRequestGeneration.get())
                val result = manager.checkDeviceFiles(false, scope, false, expectedSession)
                    ?.await()
                    ?: FileCheckAttemptResult.RETRYABLE_BUSY
                when (result) {
                    FileCheckAttemptResult.COMPLETED,
                    FileCheckAttemptResult.TERMINAL -> return
                    FileCheckAttemptResult.RETRYABLE_INCOMPLETE -> {
                        // 扫描不完整:15s 后再试
                        delayMs = 15_000L
                        Log.d("DeviceFileSyncManager", "发现补偿(${reason})扫描仍不完整,15000ms 后再试")
                    }
                    FileCheckAttemptResult.RETRYABLE_BUSY -> {
                        delayMs = 8_000L
                        Log.d("DeviceFileSyncManager", "发现补偿(${reason})启动扫描时遇忙,顺延(第 ${round + 1}/3 轮)")
                    }
                }
            }
        }
        // Reached only when all three rounds ended busy or incomplete.
        Log.w("DeviceFileSyncManager", "发现补偿(${reason})多轮顺延后仍忙,放弃、等下一个触发点")
}
