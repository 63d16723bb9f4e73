package com.bravavio.aiows.android.box.device

/**
 * 心跳超时判定。
 */
object HeartbeatTimeoutJudge {

    /**
     * nowMs - lastHeartbeatMs >= timeoutDurationMs 视为超时。
     */
    fun isTimedOut(nowMs: Long, lastHeartbeatMs: Long, timeoutDurationMs: Long): Boolean =
        nowMs - lastHeartbeatMs >= timeoutDurationMs

    /** 文件同步期间在基础超时上加 syncExtraMs。 */
    fun timeoutDurationMs(
        isFileSyncInProgress: Boolean,
        baseTimeoutMs: Long,
        syncExtraMs: Long
    ): Long = if (isFileSyncInProgress) baseTimeoutMs + syncExtraMs else baseTimeoutMs
}
