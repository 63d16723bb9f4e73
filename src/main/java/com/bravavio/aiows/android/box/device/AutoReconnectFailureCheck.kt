/*
 * Handles the follow-up after a foreground automatic reconnect ends without a connection, and
 * offers failure feedback only if nothing has changed since the attempt.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log

/** A foreground automatic attempt ended unconnected: the failure check for [nextRef]. */
internal suspend fun BleDeviceManager.attemptAutoReconnectFollowUp(
    reconnectAccountEpoch: Long,
    reconnectUserId: String,
    nextRef: DeviceRef?,
) {
    // A null nextRef returns before any check is made.
    autoReconnectFailureCheck(this, reconnectAccountEpoch, reconnectUserId, nextRef ?: return)
}

/**
 * 自动重连最终失败后，保留首页重新连接入口。
 */
private suspend fun autoReconnectFailureCheck(
    manager: BleDeviceManager,
    reconnectAccountEpoch: Long,
    reconnectUserId: String,
    failedRef: DeviceRef,
) {
    // These guards drop the result if the account epoch or user changed, another device is active,
    // the app is in the background, the device is connected, the disconnect was intentional, or
    // the state is not DISCONNECTED.
    if (!manager.isCurrentAccountEpoch(reconnectAccountEpoch)) return
    if (manager.currentUserId() != reconnectUserId) return
    if (manager.activeDeviceRef.value != failedRef || !manager.appInForeground) return
    if (manager.isConnected() ||
        manager.userIntentionalDisconnect ||
        manager._connectionState.value != ConnectionState.DISCONNECTED
    ) {
        return
    }
    val scope = manager.reconnectFeedbackScope() ?: return
    // The log line is written only when the gate accepts the failure for this scope.
    if (manager.reconnectFeedbackGate.notifyFailure(scope)) {
        Log.i("BleDeviceManager", "自动重连未成功，保留首页重新连接入口")
    }
}
