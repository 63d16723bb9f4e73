/*
 * Binds the RecordingManager to the active device's recording session, or detaches it, for each
 * connection state it receives. On CONNECTED, RecordingSessionGate first checks that the transport
 * belongs to the active device. If it does, the old session is reset and the manager takes the
 * current control session, client and protocol, marks authority pending and schedules a delayed
 * status query. That query's job is kept on the manager. DISCONNECTED resets the session, and any
 * other state only cancels the pending query.
 */
package com.bravavio.aiows.android.box.recording

import android.util.Log

import com.bravavio.aiows.android.box.device.BleDeviceManager
import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.device.DeviceProfileRegistry
import com.bravavio.aiows.android.box.device.DeviceType

import com.ralsanix.ai.box.sdk.protocol.DefaultDeviceProtocol

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ConnectionStateCollector(
    private val bleDeviceManager: BleDeviceManager,
    private val manager: RecordingManager,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        when (value) {
            ConnectionState.CONNECTED -> {
                val client = bleDeviceManager.bleClient
                if (!RecordingSessionGate.acceptsConnectedTransport(
                        value, bleDeviceManager.activeDeviceConnectionState(),
                    )
                ) {
                    // Only a session that is already bound gets a link-loss reset; an idle manager
                    // just drops its client references below.
                    if (manager.recordingControlSession != null) {
                        manager.resetAfterRecordingLinkLoss("inactive transport")
                    }
                    client?.setRecordingTap(null)
                    manager.bleClient = null
                    manager.connectionManager = null
                    Log.i("RecordingManager", "临时 transport 已连接但不是活动设备，跳过录音会话接管")
                    return
                }
                // With no current control session there is nothing to bind, so the emission is
                // ignored and the manager keeps its existing fields.
                val controlSession =
                    bleDeviceManager.currentDeviceControlSession() ?: return
                // Same session on the same client: nothing to take over
                if (manager.recordingControlSession == controlSession &&
                    manager.bleClient === client
                ) {
                    return
                }
                // The reset runs before the new assignments so it acts on the previous session's
                // fields, not the new ones.
                manager.resetAfterRecordingLinkLoss("new recording session")
                manager.recordingControlSession = controlSession
                manager.recordingAuthority.requireNewDeviceConfirmation()
                // This pending flag decides whether the status queries, both the delayed one and
                // ControlChannelReleaseCollector's, request authority.
                manager._recordingAuthorityPending.value = true
                Log.d("RecordingManager", "活动设备已连接，获取BleClient实例")
                manager.bleClient = client
                manager.connectionManager = bleDeviceManager.connectionManager

                val device = bleDeviceManager.getCurrentDevice()
                // With no current device the type falls back to HERA_CLIP; a type with no
                // registered profile falls back to DefaultDeviceProtocol.
                val deviceType = device?.deviceType ?: DeviceType.HERA_CLIP
                val profile = DeviceProfileRegistry.profileFor(deviceType)
                manager.deviceProtocol = profile?.protocol ?: DefaultDeviceProtocol()

                // Pause/resume support is only written for MR20, so other types leave the previous
                // flag value in place.
                if (deviceType == DeviceType.MR20) {
                    manager._pauseResumeSupported.value =
                        bleDeviceManager.supportsMr20RecordingControls()
                }

                if (manager.bleClient != null) {
                    Log.d("RecordingManager", "BleClient获取成功，设置监听器")
                    manager.setupBleClientListener()

                    // The query is tied to this client instance and the epoch captured now, so a
                    // reconnect or a new session makes it drop itself.
                    val activeClient = manager.bleClient ?: return
                    val expectedEpoch = activeClient.currentSessionEpoch()
                    manager.connectionStatusQueryJob =
                        manager.coroutineScope.launch {
                            manager.delayedRecordingStatusQuery(
                                bleDeviceManager, activeClient, expectedEpoch,
                            )
                        }
                } else {
                    Log.e("RecordingManager", "设备连接但无法获取BleClient实例")
                }
            }
            ConnectionState.DISCONNECTED -> {
                manager.resetAfterRecordingLinkLoss("connection disconnected")
            }
            else -> {
                // States that are neither connected nor disconnected cancel any scheduled status
                // query, so it cannot fire while the link is changing.
                manager.connectionStatusQueryJob?.cancel()
                manager.connectionStatusQueryJob = null
            }
        }
    }
}
