/*
 * Runs one automatic or user-selected reconnect attempt for a BLE device. It re-checks the user,
 * account epoch, login generation, pending login recovery, unbind state and admission against
 * values captured when the attempt was scheduled. It then recreates the BLE client and connection
 * manager if missing and starts a GATT connect. After that it either records a background
 * availability wait or waits ten seconds for a result. State changes made after the client reports
 * a session epoch go through finishIfCurrent. In finally, once autoReconnectAttemptOwner accepts
 * the attempt number, the reconnect flags are cleared and a foreground follow-up or a background
 * availability wait is scheduled.
 */
package com.bravavio.aiows.android.box.device

import android.util.Log
import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.connection.ConnectionManager
import com.bravavio.aiows.android.box.device.model.BleDeviceInfo
import com.bravavio.aiows.android.common.telemetry.PipelineOutcome
import com.bravavio.aiows.android.common.telemetry.PipelineReason
import com.bravavio.aiows.android.common.utils.LogRedact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "BleDeviceManager"

/**
 * The reconnect parameters are a snapshot taken when the attempt was scheduled, and each is
 * compared with live state before any GATT work starts.
 */
private suspend fun BleDeviceManager.attemptAutoReconnect(
    ownerReconnectAdmission: (() -> Boolean)?,
    deviceInfo: BleDeviceInfo,
    reconnectUserId: String,
    reconnectAccountEpoch: Long,
    reconnectLoginGeneration: Int,
    userSelectedCurrentDevice: Boolean,
    reconnectAttempt: Long,
    waitForAvailability: Boolean,
    profile: DeviceProfile,
) {
    // This stays null until the client returns a session epoch, so a failure before that point
    // hands finishIfCurrent a null session.
    var reconnectSession: DeviceSession? = null
    try {
        // 未提供重连准入检查时直接重连；否则需准入通过且当前未连接
        if (ownerReconnectAdmission == null || (ownerReconnectAdmission() && isConnected() == false)) {
            Log.d(TAG, "开始自动重连到设备: ${deviceInfo.name}")
            // This can be true only when ownerReconnectAdmission is null, because otherwise the
            // outer condition already required isConnected() to be false; the 500 ms pause
            // separates the old disconnect from the new connect.
            if (isConnected()) {
                Log.d(TAG, "重连前先断开既有连接")
                disconnectDevice(false)
                delay(500L)
            }

            // 重新初始化BleClient
            if (bleClient == null) {
                Log.d(TAG, "重新初始化BleClient")
                // The new client starts with its background flag matching the current
                // appInForeground value.
                bleClient = BleClient(context).also { client ->
                    client.setAppBackgrounded(appInForeground.not())
                }
            }

            if (connectionManager == null) {
                Log.d(TAG, "重新初始化ConnectionManager")
                // bleClient is non-null here because the block above assigns it whenever it was
                // missing.
                connectionManager = ConnectionManager(bleClient!!, coroutineScope)
            }
            // A stale snapshot ends the attempt quietly; for example, a reconnectLoginGeneration
            // of 3 against a stored generation of 4 returns here, and finally still runs.
            if (currentUserId() != reconnectUserId ||
                !isCurrentAccountEpoch(reconnectAccountEpoch) ||
                isLoginDeviceRecoveryPending() ||
                reconnectLoginGeneration != resumePointerStore.loginGeneration(reconnectUserId)
            ) {
                return
            }

            // 解绑阻断重连时不发起 GATT 重连
            if (unbindBlocksReconnect(deviceInfo.device?.address, userSelectedCurrentDevice)) return

            // Admission is evaluated a second time, so a refusal that appears after the first
            // check still stops the attempt before connecting.
            if (ownerReconnectAdmission != null && ownerReconnectAdmission().not()) return

            // This is null when deviceInfo has no device or there is no adapter, which leads to
            // the error log in the else branch.
            val bluetoothDevice =
                deviceInfo.device?.let { bluetoothAdapter?.getRemoteDevice(it.address) }

            if (bluetoothDevice != null) {
                Log.d(TAG, "尝试连接到设备: ${LogRedact.mac(bluetoothDevice.address)}")
                // Without a GATT profile the attempt returns before the state is set to
                // CONNECTING.
                val gatt = profile.gatt ?: return
                updateConnectionState(ConnectionState.CONNECTING)

                // 建立连接
                val mgr = connectionManager ?: return
                // 进入结果等待后，失败处理需先确认会话仍为当前会话
                var resultWaitStarted = false
                try {
                    connectingDevice = bluetoothDevice
                    bleClient?.setListener(bleClientListener)
                    // Any earlier link held by the manager is dropped before the new connect
                    // starts.
                    mgr.disconnect()
                    backgroundAvailabilityWaiting = waitForAvailability

                    // For example, a user-selected device labels the pipeline "manual", and every
                    // other attempt labels it "auto".
                    val attemptOrigin = if (userSelectedCurrentDevice) {
                        "manual"
                    } else {
                        "auto"
                    }
                    beginConnectionPipeline(deviceInfo.deviceType, attemptOrigin)

                    bleClient?.connect(bluetoothDevice, gatt, waitForAvailability)
                    val attemptRef = DeviceRef(bluetoothDevice.address, deviceInfo.deviceType)
                    // The epoch is read after connect(), so the session describes this connect
                    // call.
                    val attemptSessionEpoch = bleClient?.currentSessionEpoch() ?: return
                    val attemptSession = DeviceSession(
                        attemptRef,
                        attemptSessionEpoch,
                        reconnectAccountEpoch,
                    )
                    reconnectSession = attemptSession
                    // If transport tracking is refused, the state is reset directly rather than
                    // through finishIfCurrent.
                    if (!trackTransportForConnect(attemptRef.mac, attemptRef.type)) {
                        Log.w(
                            TAG,
                            "自动重连事务身份已失效，拒绝连接: ${LogRedact.mac(bluetoothDevice.address)}",
                        )
                        mgr.disconnect()
                        updateConnectionState(ConnectionState.DISCONNECTED)
                        return
                    }

                    // In availability mode there is no timed wait: the context is recorded with
                    // the login generation and the function returns, and finally still runs.
                    if (waitForAvailability) {
                        recordBackgroundAvailabilityContext(attemptSession, reconnectLoginGeneration)
                        Log.i(TAG, "后台已向系统注册当前设备可用性等待，无周期重试")
                        return
                    }

                    // 等待连接结果
                    resultWaitStarted = true
                    // The result is sampled once after a fixed ten seconds, not polled.
                    delay(10000L)
                    finishIfCurrent(attemptSession) {
                        if (mgr.isConnected) {
                            Log.d(TAG, "自动重连成功")
                        } else {
                            settleConnectionPipeline(
                                PipelineOutcome.FAILED,
                                PipelineReason.CONNECTION_TIMEOUT,
                            )
                            Log.w(TAG, "自动重连失败，连接超时")
                            updateConnectionState(ConnectionState.DISCONNECTED)
                        }
                    }
                } catch (ce: kotlinx.coroutines.CancellationException) {
                    // 协程取消必须重抛，不能被当作连接异常吞掉。
                    throw ce
                } catch (e: Exception) {
                    settleConnectionPipeline(PipelineOutcome.FAILED, PipelineReason.GATT_CONNECT_FAILED)
                    Log.e(TAG, "自动重连连接异常", e)
                    // Once the wait has started, DISCONNECTED is applied only if this session is
                    // still current, so a failure here cannot overwrite state belonging to a newer
                    // attempt.
                    if (resultWaitStarted) {
                        finishIfCurrent(reconnectSession) {
                            updateConnectionState(ConnectionState.DISCONNECTED)
                        }
                    } else {
                        updateConnectionState(ConnectionState.DISCONNECTED)
                    }
                }
            } else {
                Log.e(TAG, "无法获取蓝牙设备对象")
            }
        }
    } catch (ce: kotlinx.coroutines.CancellationException) {
        // 同上：重抛取消。
        throw ce
    } catch (e: Exception) {
        // This catches failures outside the inner try, such as client setup, where
        // reconnectSession is usually still null.
        Log.e(TAG, "自动重连异常", e)
        finishIfCurrent(reconnectSession) {
            updateConnectionState(ConnectionState.DISCONNECTED)
        }
    } finally {
        // Cleanup runs only when finish accepts this attempt number, leaving the flags alone for
        // any other owner.
        if (autoReconnectAttemptOwner.finish(reconnectAttempt)) {
            isAutoReconnecting = false
            autoReconnectAttemptJob = null
            // The follow-up runs only for automatic attempts in the foreground; nextRef is null
            // when deviceInfo has no device address.
            if (!userSelectedCurrentDevice && appInForeground && !isConnected()) {
                val nextRef = deviceInfo.device?.address?.let {
                    DeviceRef(it, deviceInfo.deviceType)
                }
                coroutineScope.launch(Dispatchers.Main) {
                    attemptAutoReconnectFollowUp(
                        reconnectAccountEpoch,
                        reconnectUserId,
                        nextRef,
                    )
                }
            }
            // This is the background counterpart of the follow-up above, since the two conditions
            // differ on appInForeground.
            if (!appInForeground && !isConnected()) {
                beginBackgroundAvailabilityWait()
            }
        }
    }
}

/**
 * The current account generation is passed only when isCurrentAccountEpoch accepts it and is null
 * otherwise; the Boolean from applyIfCurrent is ignored by the callers shown here.
 */
private inline fun BleDeviceManager.finishIfCurrent(
    session: DeviceSession?,
    noinline block: () -> Unit,
): Boolean = DeviceReconnectCompletion.applyIfCurrent(
    session,
    deviceSessionCoordinator.transportSession(),
    accountEpochGate.snapshot()
        .generation
        .takeIf { currentAccountEpoch -> isCurrentAccountEpoch(currentAccountEpoch) },
    bleClient?.currentSessionEpoch(),
    block,
)
