package com.bravavio.aiows.android.box.device

/**
 * 决定是否主动触发静默重连的纯函数（无 Android 依赖）。
 *
 * 满足全部条件才应发起重连。
 *
 * @param hasPairedDevice 本机是否有已配对设备（无则没东西可连）
 * @param userIntentionalDisconnect 用户主动断开标志（true 期间不发起）
 * @param isConnected 当前是否已连接（已连即无需重连）
 * @param isAutoReconnecting 自动重连是否已在进行中（防重入：已在重连就不再叠加一轮）
 * @param sinceLastAttemptMs 距上次尝试的毫秒数（须超过冷却时间）
 * @param cooldownMs 两次尝试之间的冷却时间（毫秒）
 * @param autoReconnectAttemptsUsed 已用的自动重连尝试次数
 * @param maxAutoReconnectAttempts 允许的自动重连尝试上限
 * @param fileChannelBusy 文件通道占用时不发起
 */
object ReconnectDecider {
    /**
     * Attempts stop once attemptsUsed reaches the maximum. The cooldown is strict: with cooldown
     * 5000, an elapsed time of 5000 does not reconnect, but 5001 does. The defaults leave both the
     * attempt limit and the file channel check unrestricted.
     */
    fun shouldReconnect(
        hasPairedDevice: Boolean,
        userIntentionalDisconnect: Boolean,
        isConnected: Boolean,
        isAutoReconnecting: Boolean,
        sinceLastAttemptMs: Long,
        cooldownMs: Long,
        autoReconnectAttemptsUsed: Int = 0,
        maxAutoReconnectAttempts: Int = Int.MAX_VALUE,
        fileChannelBusy: Boolean = false,
    ): Boolean = hasPairedDevice
        && !userIntentionalDisconnect
        && !fileChannelBusy
        && !isConnected
        && !isAutoReconnecting
        && sinceLastAttemptMs > cooldownMs
        && autoReconnectAttemptsUsed < maxAutoReconnectAttempts
}
