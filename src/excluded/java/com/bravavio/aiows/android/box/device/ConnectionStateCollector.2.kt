/*
 * Passes each shared BLE connection state to the DeviceConnectActivity it was built with. It drops
 * the state when the activity is finishing or destroyed, provisioning is complete, a result is
 * already recorded, it is no longer connecting, or it does not own the pairing account. For MR20
 * targets it first refreshes the pairing transport epoch. CONNECTING then updates the UI,
 * CONNECTED is handed to the activity, and DISCONNECTED may report failure.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

private const val TAG = "DeviceConnectActivity"

/**
 * Collects shared BLE connection state for one activity owner.
 * 收集单个 Activity 所有者对应的共享 BLE 连接状态。
 */
private class ConnectionStateCollector(
    private val activity: DeviceConnectActivity
) : FlowCollector<ConnectionState> {
    override suspend fun emit(state: ConnectionState) {
        Log.d(TAG, "连接状态变化: $state, isConnecting: ${activity.isConnecting}")
        if (activity.isFinishing ||
            activity.isDestroyed ||
            activity.provisioningCompleted ||
            activity.hasConnectionResult ||
            !activity.isConnecting ||
            !activity.ownsPairingAccount()
        ) {
            return
        }
        // When bondInfoRetryEpoch returns a non-null epoch, it replaces pairingTransportEpoch
        // before the state is handled. A null result keeps the old epoch.
        if (activity.targetDeviceType == DeviceType.MR20) {
            activity.bleDeviceManager.bondInfoRetryEpoch(
                ref = DeviceRef(activity.targetDevice.address, activity.targetDeviceType),
                pairingEpoch = activity.pairingEpoch,
                transportEpoch = activity.pairingTransportEpoch
            )?.let { activity.pairingTransportEpoch = it }
        }
        when (state) {
            ConnectionState.CONNECTING -> {
                Log.d(TAG, "状态: 连接中")
                activity.showConnectingState()
            }

            ConnectionState.CONNECTED -> {
                activity.handleConnectedState()
            }

            ConnectionState.DISCONNECTED -> {
                Log.d(TAG, "状态: 已断开")
                // A disconnect counts as a failure only while a connection attempt is live and has
                // no result yet.
                if (activity.isConnecting && !activity.hasConnectionResult) {
                    activity.onConnectionFailed()
                }
            }

            else -> {
                Log.d(TAG, "状态: 其他 - $state")
            }
        }
    }
}
