package com.bravavio.aiows.android.common.network

/**
 * API 网络恢复事件判定：
 * - 不可用 -> 可用：触发恢复。
 * - 可用 -> 可用且底层网络句柄变化：也视为恢复(例如 cellular -> wifi 切换)。
 * - 同一句柄下的可用态心跳/回调：不触发恢复。
 */
object NetworkRecoveryTransitionPolicy {
    fun shouldNotify(
        previousAvailable: Boolean,
        available: Boolean,
        previousHandle: Long?,
        handle: Long?,
    ): Boolean {
        // A transition from available to unavailable never notifies. Loss is only reflected in
        // state.
        if (!available) return false
        if (!previousAvailable) return true
        // If either handle is unknown, the change is not treated as a network switch.
        return previousHandle != null && handle != null && previousHandle != handle
    }
}
