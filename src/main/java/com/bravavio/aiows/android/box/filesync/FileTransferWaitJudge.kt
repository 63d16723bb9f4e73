/*
 * Decides when a file transfer has stalled. ProgressDeadline keeps the highest byte count seen and
 * when it last grew, and passes these to stallTimeoutReason, which returns a failure message or
 * null. Callers record bytes with observeBytes, wait up to remainingMs, then call failureReason.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * 文件传输"卡死超时"判定.
 *
 * 本类同时覆盖两类超时: (1) 传完没收到 UploadOver; (2) 传输中字节数长时间未增长.
 */
object FileTransferWaitJudge {

    /** 字节长时间未增长时的超时阈值. */
    const val BYTE_STALL_TIMEOUT_MS: Long = 30_000L

    /**
     * 按字节增长计算等待截止时间: 每次字节增长都重新计时.
     */
    class ProgressDeadline(startedAtMs: Long) {
        private var observedBytes = 0L
        private var lastGrowthAtMs = startedAtMs

        fun observeBytes(bytes: Long, nowMs: Long) {
            // Only strict growth restarts the timer; a repeated or smaller count is ignored.
            if (bytes > observedBytes) {
                observedBytes = bytes
                lastGrowthAtMs = nowMs
            }
        }

        fun remainingMs(nowMs: Long): Long {
            // The extra 1 ms puts the deadline just past the timeout, because the stall check
            // needs strictly more than 30 000 ms; for example, last growth at 1 000 gives 31 001.
            val deadlineAt = lastGrowthAtMs + BYTE_STALL_TIMEOUT_MS + 1L
            // The floor of 1 stops a passed deadline from giving a zero or negative wait.
            return (deadlineAt - nowMs).coerceAtLeast(1L)
        }

        fun failureReason(nowMs: Long): String? = stallTimeoutReason(
            nowMs = nowMs,
            lastGrowthAtMs = lastGrowthAtMs,
            socketCompletedAtMs = 0L,
            stallTimeoutMs = BYTE_STALL_TIMEOUT_MS,
            uploadOverGraceMs = BYTE_STALL_TIMEOUT_MS,
        )
    }

    /**
     * 返回非空原因时应失败收尾,空表示继续等.
     *
     * 两条判定独立:
     *  - socket 传完但 UploadOver 超 [uploadOverGraceMs] 未收到 → 判 WiFi UploadOver 超时.
     *  - 传输中字节数超 [stallTimeoutMs] 没增长 → 判卡死.
     *
     * @param socketCompletedAtMs socket 已传完时的时间戳;传输中快照传 0L(只走字节停滞判定).
     */
    fun stallTimeoutReason(
        nowMs: Long,
        lastGrowthAtMs: Long,
        socketCompletedAtMs: Long,
        stallTimeoutMs: Long,
        uploadOverGraceMs: Long,
    ): String? {
        // Both checks use strict >, so a gap of exactly the grace or timeout period still returns
        // null.
        if (socketCompletedAtMs > 0L && nowMs - socketCompletedAtMs > uploadOverGraceMs) {
            return "WiFi socket 已传完但 ${uploadOverGraceMs / 1000}s 未收到 UploadOver,判定超时"
        }
        if (socketCompletedAtMs <= 0L && nowMs - lastGrowthAtMs > stallTimeoutMs) {
            return "文件传输 ${stallTimeoutMs / 1000}s 无字节增长,判定卡死超时"
        }
        return null
    }

    /**
     * 当前是否 WiFi 模型.
     */
    fun isWifiMode(wifiModelActive: Boolean): Boolean = wifiModelActive
}
