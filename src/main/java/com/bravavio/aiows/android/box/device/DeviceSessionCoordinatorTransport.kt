/*
 * Adapts BleDeviceManager to DeviceSessionTransport, so a session coordinator can tear down the
 * current link, start a new connection and read the BLE client's session epoch; teardown stops
 * file discovery, reconnect, key verification, heartbeat and battery work before it disconnects
 * and reports DISCONNECTED.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.recording.RecordingManager

internal class DeviceSessionCoordinatorTransport(
    private val manager: BleDeviceManager
) : DeviceSessionTransport {
    override fun teardown() {
        RecordingManager.getInstance(manager.context).fileSyncCoordinator
            .cancelPendingFileDiscovery()
        manager.stopAutoReconnectMonitoring()
        manager.keyVerificationJob?.cancel()
        manager.keyVerificationJob = null
        manager.isKeyVerificationPending = false
        manager.keyVerificationHandled.set(false)
        manager.stopHeartbeatMonitoring()
        manager.stopBatteryQuery()
        manager.disconnectUnderlyingLink("active_device_switch")
        manager.updateConnectionState(ConnectionState.DISCONNECTED)
    }

    /**
     * Throws if the Bluetooth adapter is missing or the connection does not reach CONNECTING, and
     * otherwise returns the epoch of the new client session.
     */
    override fun connect(ref: DeviceRef): Long {
        val device = manager.bluetoothAdapter
            ?.getRemoteDevice(ref.normalizedMac)
            ?: error("bluetooth adapter unavailable")
        manager.connectToDevice(device, ref.type, isReconnection = false)
        check(manager._connectionState.value == ConnectionState.CONNECTING) {
            "target connection did not start"
        }
        return manager.bleClient?.currentSessionEpoch()
            ?: error("BLE client unavailable after connect")
    }

    /**
     * Gives 0 when no BLE client exists.
     */
    override fun currentSessionEpoch(): Long =
        manager.bleClient?.currentSessionEpoch() ?: 0L
}
