/*
 * Turns the BLE client's link callbacks into connection, binding and handshake state on the shared
 * BleDeviceManager. A connect counts only when its account epoch is current and its session equals
 * the coordinator's transport session; otherwise the link is dropped. After services are ready, an
 * MTU request comes first, then a pairing-info query (Bond INFO for MR20, card INFO for non-Pro
 * Hera Clip), and then key verification starts or fails. Each delayed or asynchronous callback
 * re-checks that the client, session and pending verification it captured are still current before
 * acting. A disconnect either reopens the transport for a legacy Bond retry or tears everything
 * down and keeps or clears the current device.
 */
package com.bravavio.aiows.android.box.device

import android.bluetooth.BluetoothGatt
import android.os.SystemClock
import android.util.Log

import com.ralsanix.ai.box.sdk.ble.BleClient
import com.ralsanix.ai.box.sdk.protocol.BleProtocolLogSanitizer
import com.ralsanix.ai.box.sdk.protocol.CardPairingInfo
import com.ralsanix.ai.box.sdk.protocol.DefaultDeviceProtocol
import com.ralsanix.ai.box.sdk.protocol.McuMessage
import com.ralsanix.ai.box.sdk.protocol.McuMessageParser
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.device.prodemo.ProHeadsetFeedbackEvents
import com.bravavio.aiows.android.common.telemetry.PipelineOutcome
import com.bravavio.aiows.android.common.telemetry.PipelineReason
import com.bravavio.aiows.android.common.utils.LogRedact

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * BLE客户端事件监听器
 *
 * 接收并处理BLE连接相关事件
 */
class BleClientListener(private val deviceManager: BleDeviceManager) : BleClient.Listener {

    /**
     * Only a session that matches the coordinator's transport session promotes the device to
     * current and moves to KEY_VERIFYING; key verification itself waits for onServicesReady.
     */
    override fun onConnected(gatt: BluetoothGatt) {
        // A live link ends any background availability wait left by an earlier disconnect.
        deviceManager.backgroundAvailabilityWaiting = false
        deviceManager.backgroundAvailabilityContext = null
        Log.d("BLE_COMMUNICATION", "BLE连接成功: ${gatt.device.name}")
        Log.i("BLE_COMMUNICATION", "🔗 BLE连接成功: ${gatt.device.name} (${LogRedact.mac(gatt.device.address)})")
        deviceManager.connectionManager?.onConnected(gatt.device)

        val mac = gatt.device.address
        val boundState = deviceManager.bindingProcessor.currentState(mac)
        // Name precedence: the binding state's non-blank name, then the saved name, then the
        // connecting device's name when its address matches ignoring case, then the GATT name,
        // then the fallback. A blank binding name such as "" falls through to the saved name.
        val deviceName = boundState?.deviceName?.takeIf { it.isNotBlank() }
            ?: deviceManager.getSavedDeviceName(mac)
            ?: deviceManager.connectingDevice?.takeIf { it.address.equals(mac, ignoreCase = true) }?.name
            ?: gatt.device.name
            ?: deviceManager.fallbackDeviceName(mac)
        val connectedDevice = deviceManager.buildDeviceInfo(
            device = gatt.device,
            resolvedName = deviceName,
            isConnected = true
        )
        // One snapshot is used both for the epoch check and for the stored accountEpoch, so the
        // two cannot differ.
        val accountSnapshot = deviceManager.accountEpochGate.snapshot()
        // A stale account generation or an UNKNOWN device type yields null, which is treated as
        // stale below. With no client, the transport epoch is -1.
        val connectedSession = if (
            deviceManager.isCurrentAccountEpoch(accountSnapshot.generation) &&
            connectedDevice.deviceType != DeviceType.UNKNOWN
        ) {
            DeviceSession(
                ref = DeviceRef(mac, connectedDevice.deviceType),
                transportEpoch = deviceManager.bleClient?.currentSessionEpoch() ?: -1L,
                accountEpoch = accountSnapshot.generation
            )
        } else {
            null
        }
        // A null session or any difference from the coordinator's transport session means the
        // callback belongs to an older device or account.
        if (connectedSession == null || deviceManager.deviceSessionCoordinator.transportSession() != connectedSession) {
            Log.w(
                "BleDeviceManager",
                "丢弃旧设备/旧账号 onConnected: type=${connectedDevice.deviceType} mac=${LogRedact.mac(mac)} epoch=${connectedSession?.transportEpoch}"
            )
            // Returns before _currentDevice is written, so a stale connect never replaces the
            // current device.
            deviceManager.disconnectUnderlyingLink("stale_on_connected")
            return
        }
        deviceManager._currentDevice.value = connectedDevice
        deviceManager.lastConnectedDevice = connectedDevice
        deviceManager.currentDeviceAddress = mac
        deviceManager.notePairingStage(DevicePairingFailureKind.CONNECTION, connectedSession)

        // onServicesReady proceeds only while isKeyVerificationPending is true, so this flag is
        // what allows the handshake to start.
        deviceManager.updateConnectionState(ConnectionState.KEY_VERIFYING)
        deviceManager.isKeyVerificationPending = true

        Log.d("BLE_COMMUNICATION", "BLE连接成功，等待服务就绪后开始密钥验证")
        Log.i("BLE_COMMUNICATION", "⏳ 等待服务就绪后开始密钥验证")
    }

    /**
     * Either restarts the transport for a legacy Bond INFO retry and returns early, or settles the
     * pipeline, cancels verification work, marks the link DISCONNECTED, and decides whether to
     * keep the device and reconnect.
     */
    override fun onDisconnected() {
        deviceManager.backgroundAvailabilityWaiting = false
        deviceManager.backgroundAvailabilityContext = null
        deviceManager.deviceClockRequestJob?.cancel()
        // Read once before teardown, so every step below refers to the same dropped session.
        val droppedSession = deviceManager.deviceSessionCoordinator.transportSession()
        val bondProbe = deviceManager.bondInfoProbe
        // 旧固件 Bond INFO 探测已提交但未拿到身份时，换新链路重试而不是按断开处理
        val legacyProbeRetry = deviceManager.connectingDevice?.let { device ->
            val state = deviceManager.bindingProcessor.currentState(device.address)
            // Server-first bind awaiting the server, with no existing-key check before rebind.
            val serverFirstPending = state != null && state.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
                state.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE &&
                !state.verifiesExistingKeyBeforeRebind
            // Device-side step of a server-first bind that already has a positive device id; a
            // null id counts as 0 and does not qualify.
            val devicePending = state != null && state.phase == DeviceBindingPhase.BIND_PENDING_DEVICE &&
                state.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE &&
                (state.deviceId ?: 0) > 0
            // A retry needs a Bond probe submitted on this same session, not resolved or resolved
            // as legacy, with no mac and no saved-key flag reported. The device must also be
            // BOUND, or have acknowledged the query while a server-first bind is pending.
            device.takeIf {
                bondProbe != null && bondProbe.submitted && bondProbe.session == droppedSession &&
                    (!bondProbe.resolved || bondProbe.legacy) &&
                    bondProbe.mac == null && bondProbe.saved == null &&
                    (state?.phase == DeviceBindingPhase.BOUND || (bondProbe.acknowledged && (serverFirstPending || devicePending)))
            }
        }
        // A successful restart returns before any teardown, so the pipeline is not settled and the
        // state never becomes DISCONNECTED.
        if (legacyProbeRetry != null && bondProbe != null &&
            deviceManager.restartLegacyBondTransport(bondProbe.session, legacyProbeRetry)) return
        FileSyncCoordinator.peekInstance()?.onControlLinkDisconnected(droppedSession)
        // 断开即结算本轮连接流水：用户主动断开记 CANCELLED，否则记 FAILED。
        deviceManager.settleConnectionPipeline(
            if (deviceManager.userIntentionalDisconnect) PipelineOutcome.CANCELLED else PipelineOutcome.FAILED,
            if (deviceManager.userIntentionalDisconnect) PipelineReason.USER_CANCELLED else PipelineReason.DEVICE_DISCONNECTED
        )
        // Pairing failure and unbind bookkeeping both use the session captured before teardown;
        // the unbind coordinator is skipped when it is null.
        deviceManager.notePairingFailure(droppedSession)
        droppedSession?.let(deviceManager.unbindCoordinator::onDisconnected)
        Log.d("BLE_COMMUNICATION", "BLE连接断开")
        Log.w("BLE_COMMUNICATION", "🔌 BLE连接断开，取消密钥验证")

        // 取消正在进行的密钥验证
        if (deviceManager.isKeyVerificationPending) {
            Log.w("BLE_COMMUNICATION", "连接断开，取消待执行的密钥验证")
            deviceManager.isKeyVerificationPending = false
        }
        // queryCardPairingInfo does nothing while keyVerificationJob is non-null, so the job must
        // be nulled as well as cancelled for the next link's card probe to run.
        deviceManager.keyVerificationJob?.cancel()
        deviceManager.keyVerificationJob = null
        deviceManager.mr20WifiCredentialSyncJob?.cancel()
        deviceManager.mr20WifiCredentialSyncJob = null
        // Runs before rebindOrClearPhantomDevice, which may null currentDeviceAddress.
        deviceManager.bindingProcessor.clearDevicePresence(deviceManager.currentDeviceAddress)

        deviceManager.disconnectUnderlyingLink("ble_disconnected")
        deviceManager.updateConnectionState(ConnectionState.DISCONNECTED)
        Log.d("BleDeviceManager", "连接状态已设置为DISCONNECTED")
        // A device switch still pending cannot complete over a dropped link, so it is failed here.
        deviceManager.deviceSessionCoordinator.pendingSession()?.let {
            deviceManager.failPendingSwitch(it, "BLE disconnected")
        }
        deviceManager.finishRestoreAfterDisconnect(droppedSession, "BLE disconnected")

        // 握手未成立且未绑定的设备不保留为当前设备
        rebindOrClearPhantomDevice()

        // 取消心跳监控
        if (deviceManager.isUnbindDisconnect()) {
            // Inside an unbind window only heartbeat and battery polling stop; there is no
            // background wait and no reconnect, so the unbind timeout decides the outcome.
            val expected = deviceManager.expectedUnbindReply(deviceManager.unbindMode)
            Log.w("BleDeviceManager", "${deviceManager.unbindMode.label}窗口内断开但未收到 $expected 确认，等超时判失败(不清绑定/不调后端)")
            deviceManager.stopHeartbeatMonitoring()
            deviceManager.stopBatteryQuery()
        } else {
            deviceManager.stopHeartbeatMonitoring()
            // 停止电量查询
            deviceManager.stopBatteryQuery()
            // 开始等待设备在后台重新可用
            deviceManager.beginBackgroundAvailabilityWait()
            // A drop other than a normal disconnect (the device off or out of range) is reconnected in
            // the foreground, as a disconnected device is when the app comes to the foreground.
            if (deviceManager.appInForeground && !deviceManager.userIntentionalDisconnect &&
                deviceManager.bleClient?.lastGattStatus != BluetoothGatt.GATT_SUCCESS
            ) deviceManager.requestReconnectPairedDevice()
        }
    }

    /**
     * Only logs; all state handling happens in onDisconnected.
     */
    override fun onDisconnectedWithReason(reason: String) {
        Log.d("BLE_COMMUNICATION", "BLE连接断开，原因: $reason")
    }

    /**
     * 连接掉线后收敛 _currentDevice/currentDeviceAddress：密钥验证已处理或已绑定(BOUND)的设备留作重连，
     * 否则视为 phantom 设备并清除。
     */
    private fun rebindOrClearPhantomDevice() {
        // Falls back to the connecting device when no current device is set, so a device dropped
        // before onConnected can still be checked for BOUND.
        val mac = deviceManager._currentDevice.value?.device?.address
            ?: deviceManager.connectingDevice?.address
        val bound = mac != null && deviceManager.bindingProcessor.currentState(mac)?.phase == DeviceBindingPhase.BOUND
        // Kept when verification was handled or the device is BOUND; lastConnectedDevice then
        // copies _currentDevice, which may be null.
        if (deviceManager.keyVerificationHandled.get() || bound) {
            deviceManager.lastConnectedDevice = deviceManager._currentDevice.value
        } else {
            // Otherwise all three device references are cleared together so none of them points at
            // a device that never finished its handshake.
            Log.w("BleDeviceManager", "phantom device(握手未成立 + 非已配对): 清 _currentDevice/lastConnectedDevice")
            deviceManager._currentDevice.value = null
            deviceManager.lastConnectedDevice = null
            deviceManager.currentDeviceAddress = null
        }
    }

    override fun onServicesReady() {
        Log.d("BLE_COMMUNICATION", "BLE服务就绪")
        Log.i("BLE_COMMUNICATION", "✅ BLE服务就绪，等待描述符写入完成")

        // Stale services callbacks from an old ref, epoch or account are ignored before any state
        // is read.
        if (!deviceManager.currentTransportCallbackAccepted()) {
            Log.w("BleDeviceManager", "丢弃旧 ref/epoch/account 的 onServicesReady")
            return
        }

        // 检查是否有待执行的密钥验证任务
        if (!deviceManager.isKeyVerificationPending) {
            Log.d("BleDeviceManager", "服务就绪但密钥验证未待处理，跳过")
            Log.w("BLE_COMMUNICATION", "⚠️ 服务就绪但密钥验证未待处理")
            return
        }

        val deviceAddress = deviceManager.currentDeviceAddress
        if (deviceAddress == null) {
            Log.w("BleDeviceManager", "服务就绪但设备地址为空，无法开始密钥验证")
            Log.e("BLE_COMMUNICATION", "❌ 服务就绪但设备地址为空")
            return
        }
        // With no client or no current session, it returns silently without failing verification.
        val client = deviceManager.bleClient ?: return
        val session = deviceManager.currentTransportSession() ?: return
        // Requests an MTU of 512. The callback re-validates that the same client instance is still
        // installed and connected, the session is unchanged, and verification is still pending,
        // because the link may have been replaced meanwhile.
        client.requestMtuBeforeHandshake(512) { mtu, success ->
            if (deviceManager.bleClient !== client || !client.isConnected() ||
                deviceManager.currentTransportSession() != session || !deviceManager.currentTransportCallbackAccepted() ||
                !deviceManager.isKeyVerificationPending
            ) {
                Log.w("BleDeviceManager", "丢弃旧会话的握手 MTU 完成")
                return@requestMtuBeforeHandshake
            }
            // 23 is the BLE minimum ATT MTU. A failed request or anything smaller fails key
            // verification.
            if (!success || mtu < 23) {
                Log.w("BleDeviceManager", "握手 MTU 不可用: mtu=$mtu success=$success")
                deviceManager.handleKeyVerificationFailure("握手 MTU 协商失败或不足")
                return@requestMtuBeforeHandshake
            }
            Log.i("BleDeviceManager", "握手 MTU 已就绪: mtu=$mtu epoch=${client.currentSessionEpoch()}")
            beginHandshakeAfterMtu(deviceAddress)
        }
    }

    /**
     * Only MR20 on a live session outside OTA gets the Bond INFO probe; every other case goes
     * straight to continueHandshakeAfterInfo.
     */
    private fun beginHandshakeAfterMtu(deviceAddress: String) {
        val session = deviceManager.currentTransportSession()
        val client = deviceManager.bleClient
        if (session == null || client == null || session.ref.type != DeviceType.MR20 || deviceManager.isOtaInProgress()) {
            continueHandshakeAfterInfo(deviceAddress)
            return
        }
        // The legacy-retry marker for this ref and account is consumed once. On that retried link
        // INFO is not queried again, and if the device is not BOUND while INFO was required or a
        // handover is active, verification fails.
        if (deviceManager.legacyInfoRetry == (session.ref to session.accountEpoch)) {
            deviceManager.legacyInfoRetry = null
            val retryState = deviceManager.bindingProcessor.currentState(deviceAddress)
            if (retryState?.phase != DeviceBindingPhase.BOUND &&
                (
                    deviceManager.bondInfoRequiredForAttempt == (session.ref to session.accountEpoch) ||
                        retryState?.bondHandover == true)) {
                deviceManager.handleKeyVerificationFailure("Old Bond firmware cannot confirm cross-account pairing")
                return
            }
            continueHandshakeAfterInfo(deviceAddress)
            return
        }
        // 仅可探测的被拒 Bond 换绑状态允许旧固件重试
        val probeState = deviceManager.bindingProcessor.currentState(deviceAddress)
            ?.takeIf(DeviceBindingRecoveryPolicy::canProbeRejectedBondHandover)
        // Legacy firmware replies are allowed only when the current binding state passes
        // canProbeRejectedBondHandover; that state is kept to compare against later.
        val permitLegacy = probeState != null
        // The result callback receives the reported mac, whether a key is saved, and whether the
        // reply stream timed out. It drops results from a replaced client or session, or when
        // verification is no longer pending.
        val probe = BleDeviceManager.BondInfoProbe(session, permitLegacy) { reportedMac, hasSavedKey, streamTimedOut ->
            if (deviceManager.bleClient !== client || deviceManager.currentTransportSession() != session ||
                !deviceManager.currentTransportCallbackAccepted() || !deviceManager.isKeyVerificationPending) {
                return@BondInfoProbe
            }
            val current = deviceManager.bindingProcessor.currentState(deviceAddress)
            // A BLOCKED handover always fails this attempt. The rejected handover is discarded
            // only when the state is unchanged since probing, the reply did not time out, the mac
            // matches, and no key is saved.
            if (current != null && current.phase == DeviceBindingPhase.BLOCKED && current.bondHandover == true) {
                if (current == probeState && !streamTimedOut &&
                    reportedMac == session.ref.normalizedMac && hasSavedKey == false) {
                    deviceManager.bindingProcessor.discardRejectedBondHandoverAfterEmptyInfo(current, session.accountEpoch)
                }
                deviceManager.handleKeyVerificationFailure("Bond rejected handover requires a new pairing attempt")
                return@BondInfoProbe
            }
            // Complete means both fields arrived; partial means exactly one did. For example, a
            // mac with a null saved flag is partial and fails the gate below.
            val infoComplete = reportedMac != null && hasSavedKey != null
            val infoPartial = !(reportedMac == null && hasSavedKey == null) && !infoComplete
            // INFO is required when this ref and account were flagged for it and the device is not
            // yet BOUND.
            val bondInfoRequired = current?.phase != DeviceBindingPhase.BOUND &&
                deviceManager.bondInfoRequiredForAttempt == (session.ref to session.accountEpoch)
            val handoverPending = current != null && current.bondHandover == true &&
                current.phase != DeviceBindingPhase.BOUND
            val serverFirstPending = current != null && current.phase == DeviceBindingPhase.BIND_PENDING_SERVER &&
                current.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE &&
                !current.verifiesExistingKeyBeforeRebind
            // A device that says it has no saved key is a mismatch when BOUND, or during a pending
            // handover waiting on the server.
            val savedKeyMissing = hasSavedKey == false && (current?.phase == DeviceBindingPhase.BOUND ||
                handoverPending && current?.phase == DeviceBindingPhase.BIND_PENDING_SERVER)
            // Runs before the gate, so the handover retry is queued even when this attempt then
            // fails.
            if (!streamTimedOut && reportedMac == session.ref.normalizedMac && hasSavedKey == false && current != null) {
                deviceManager.bindingProcessor.retryBondHandoverAfterKeyReset(current)
            }
            // Accepting gate: no timeout, no partial info, a matching or absent mac, no missing
            // key, no saved key during a plain server-first bind, complete info for a handover,
            // and satisfied INFO requirements. For example, a BOUND device reporting nothing
            // passes when INFO was not required, but fails once it was required.
            if (!streamTimedOut && !infoPartial &&
                (reportedMac == null || reportedMac == session.ref.normalizedMac) &&
                !savedKeyMissing &&
                (hasSavedKey != true || !serverFirstPending) &&
                (!handoverPending || infoComplete) &&
                (!bondInfoRequired || handoverPending || (infoComplete && hasSavedKey == false))
            ) {
                // An empty reply during a plain server-first bind is handled by reopening the
                // transport rather than continuing on this link.
                if (reportedMac == null && hasSavedKey == null && serverFirstPending) {
                    if (!deviceManager.restartLegacyBondTransport(session)) {
                        deviceManager.handleKeyVerificationFailure("Bond legacy retry could not open a new transport")
                    }
                    return@BondInfoProbe
                }
                // During a handover, a device without the current key restarts key verification in
                // a coroutine that first checks it still owns the client and session.
                if (reportedMac != null && hasSavedKey == false && current != null && current.bondHandover == true &&
                        (serverFirstPending || current.phase == DeviceBindingPhase.BIND_PENDING_DEVICE)) {
                    deviceManager.coroutineScope.launch {
                        // 设备未保存当前密钥：仍属本会话时重新开始密钥验证
                        if (deviceManager.bleClient !== client || deviceManager.currentTransportSession() != session) return@launch
                        deviceManager.startKeyVerification(deviceAddress)
                    }
                } else {
                    continueHandshakeAfterInfo(deviceAddress)
                }
                return@BondInfoProbe
            }
            deviceManager.handleKeyVerificationFailure("Bond INFO could not confirm the current pairing intent")
        }
        // The probe is published before the write so guard and result lambdas can compare identity
        // with it; a 3-second job finishes it with true if nothing else does.
        deviceManager.bondInfoProbe = probe
        deviceManager.bondInfoJob = deviceManager.coroutineScope.launch {
            delay(3_000L)
            deviceManager.finishBondInfoProbe(probe, true)
        }
        // writeGuarded receives an ownership guard, a lambda that finishes the probe with true,
        // one that marks it submitted, a result handler, and true.
        val query = Mr20DeviceProtocol().buildQueryPairingInfo()
        val queued = client.writeGuarded(
            query,
            { deviceManager.bondInfoProbe === probe && deviceManager.currentTransportSession() == session && deviceManager.currentTransportCallbackAccepted() },
            { deviceManager.finishBondInfoProbe(probe, true) },
            { probe.submitted = true },
            { accepted: Boolean, status: Int? ->
                if (deviceManager.bondInfoProbe === probe) {
                    // A status of 6 while neither mac nor saved flag has arrived is treated as
                    // old-firmware rejection instead of a write failure.
                    val oldFirmwareRejection =
                        status != null &&
                            status == 6 &&
                            probe.mac == null &&
                            probe.saved == null
                    if (!accepted && !oldFirmwareRejection) {
                        deviceManager.finishBondInfoProbe(probe, true)
                    } else {
                        probe.acknowledged = true
                        probe.explicitlyUnsupported = oldFirmwareRejection
                        // If both fields have already arrived and a full window is not required,
                        // the probe finishes now; otherwise the 3-second timeout is replaced by a
                        // 500 ms collection window that finishes with false.
                        if (probe.mac != null && probe.saved != null && !probe.collectFullWindow) {
                            deviceManager.finishBondInfoProbe(probe)
                        } else {
                            deviceManager.bondInfoJob?.cancel()
                            deviceManager.bondInfoJob = deviceManager.coroutineScope.launch {
                                delay(500L)
                                deviceManager.finishBondInfoProbe(probe, false)
                            }
                        }
                    }
                }
            },
            true
        )
        // A write that could not be queued finishes the probe immediately with true.
        if (!queued) deviceManager.finishBondInfoProbe(probe, true)
    }

    /**
     * Marks the handshake MTU as ready for the current session, then picks the next step from the
     * device profile and binding phase. With no current device it assumes HERA_CLIP.
     */
    private fun continueHandshakeAfterInfo(deviceAddress: String) {
        val client = deviceManager.bleClient ?: return
        if (!client.isConnected()) return
        deviceManager.handshakeMtuReadySession = deviceManager.currentTransportSession()
        val deviceType = deviceManager._currentDevice.value?.deviceType ?: DeviceType.HERA_CLIP
        val profile = DeviceProfileRegistry.profileFor(deviceType)

        // For server-then-device profiles, BIND_PENDING_SERVER either verifies an existing key
        // (rebind or handover) or starts the server-first bind. Device-pending and BOUND phases
        // need key verification enabled in the profile, and any other phase, including no state,
        // fails.
        if (profile?.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE) {
            val currentState = deviceManager.bindingProcessor.currentState(deviceAddress)
            when (currentState?.phase) {
                DeviceBindingPhase.BIND_PENDING_SERVER -> {
                    if (currentState.verifiesExistingKeyBeforeRebind || currentState.bondHandover == true) {
                        deviceManager.startKeyVerification(deviceAddress)
                    } else {
                        deviceManager.notePairingStage(DevicePairingFailureKind.ACCOUNT_CONFIRMATION)
                        Log.i("BleDeviceManager", "MR20 GATT 在场与核心 notify 已确认，开始 server-first bind")
                        deviceManager.bindingProcessor.processAfterDevicePresence(deviceAddress, "mr20_gatt_ready")
                    }
                }
                DeviceBindingPhase.BIND_PENDING_DEVICE -> {
                    if (profile.deviceKeyVerificationEnabled) {
                        deviceManager.startKeyVerification(deviceAddress)
                    } else {
                        deviceManager.handleKeyVerificationFailure("MR20 profile未启用SK认证，不能确认绑定")
                    }
                }
                DeviceBindingPhase.BOUND -> {
                    if (profile.deviceKeyVerificationEnabled) {
                        deviceManager.startKeyVerification(deviceAddress)
                    } else {
                        deviceManager.handleKeyVerificationFailure("MR20 profile未启用SK认证，不能确认连接")
                    }
                }
                else -> {
                    deviceManager.handleKeyVerificationFailure("MR20 绑定状态不可恢复")
                }
            }
            return
        }

        // 非 SERVER_THEN_DEVICE：Hera Clip(非 Pro) 先查询配对信息，再开始密钥验证。
        val fwSession = deviceManager.currentTransportSession()
        val fwDeviceName = deviceManager._currentDevice.value?.name.orEmpty()
        val fwDeviceType = fwSession?.ref?.type
        // Non-Pro Hera Clip links outside OTA query card pairing info first; a name starting with
        // Hera_Pro_ in any case skips it.
        if (fwSession != null && fwDeviceType == DeviceType.HERA_CLIP && !deviceManager.isOtaInProgress() && !fwDeviceName.startsWith("Hera_Pro_", ignoreCase = true)) {
            val confirmed = deviceManager.confirmedDeviceModelFor(fwSession.ref.type, deviceAddress)
            // A confirmed HERA_CARD_PRO model skips the query even without the Pro name prefix.
            if (confirmed != DeviceModel.HERA_CARD_PRO) queryCardPairingInfo(fwSession, deviceAddress)
            else deviceManager.startKeyVerification(deviceAddress)
        } else {
            deviceManager.startKeyVerification(deviceAddress)
        }
    }

    /** Hera_Clip(MCU) 密钥验证前先查询设备配对信息 */
    private fun queryCardPairingInfo(session: DeviceSession, deviceAddress: String) {
        // Skipped when a probe for this session already exists or a verification job is running,
        // so one session never sends two queries.
        if (deviceManager.cardInfoProbe?.session == session || deviceManager.keyVerificationJob != null) return
        val client = deviceManager.bleClient ?: return
        val current = deviceManager.bindingProcessor.currentState(deviceAddress)
        // BOUND, BIND_PENDING_SERVER and UNBIND_PENDING_DEVICE expect a saved key; an unprepared
        // card key submission expects none; anything else, including no state, leaves the
        // expectation null.
        val expectedSaved = when {
            current?.phase == DeviceBindingPhase.BOUND -> true
            current?.phase == DeviceBindingPhase.BIND_PENDING_SERVER -> true
            current?.phase == DeviceBindingPhase.UNBIND_PENDING_DEVICE -> true
            current?.cardKeySubmissionPrepared == false -> false
            else -> null
        }
        val probe = BleDeviceManager.CardInfoProbe(session, expectedSaved, current)
        deviceManager.cardInfoProbe = probe
        // Fails verification after 3 seconds if no write result or follow-up has replaced this
        // job.
        deviceManager.cardInfoTimeout = deviceManager.coroutineScope.launch {
            delay(3_000L)
            failCardProbe(probe, client, session)
        }
        val query = DefaultDeviceProtocol().buildQueryPairingInfo()
        val queued = client.writeGuarded(
            query,
            { ownsCardProbe(probe, client, session) },
            { failCardProbe(probe, client, session) },
            { probe.submitted = true },
            { accepted: Boolean, status: Int? ->
                if (ownsCardProbe(probe, client, session)) {
                    // A status of 6 counts as a mismatch only when the INFO collected so far
                    // decides LEGACY for this mac and expectation.
                    val cachedMismatch = status?.takeIf { it == 6 } != null &&
                        probe.info.decision(session.ref.normalizedMac, probe.expectedSavedKey) == CardPairingInfo.Decision.LEGACY
                    // Acceptance, or that mismatch, waits 500 ms for INFO lines to arrive through
                    // onCommandNotify and then starts key verification if the probe is still
                    // owned.
                    if (!accepted && !cachedMismatch) failCardProbe(probe, client, session) else {
                        deviceManager.cardInfoTimeout?.cancel()
                        deviceManager.cardInfoTimeout = deviceManager.coroutineScope.launch {
                            delay(500L)
                            if (ownsCardProbe(probe, client, session)) deviceManager.startKeyVerification(deviceAddress)
                        }
                    }
                }
            },
            true
        )
        if (!queued) failCardProbe(probe, client, session)
    }

    // 探测仍属于当前链路、当前会话且密钥验证仍待处理
    private fun ownsCardProbe(probe: BleDeviceManager.CardInfoProbe, client: BleClient, session: DeviceSession) =
        deviceManager.cardInfoProbe === probe &&
            deviceManager.bleClient === client &&
            deviceManager.currentTransportSession() == session &&
            deviceManager.currentTransportCallbackAccepted() &&
            deviceManager.isKeyVerificationPending

    /**
     * A no-op for a probe that is no longer current, so late timeouts or write failures cannot
     * fail a newer attempt.
     */
    private fun failCardProbe(probe: BleDeviceManager.CardInfoProbe, client: BleClient, session: DeviceSession) {
        if (ownsCardProbe(probe, client, session)) deviceManager.handleKeyVerificationFailure("Card pairing INFO did not establish a safe identity")
    }

    override fun onCommandNotify(payload: ByteArray) {
        // Acceptance and session are read before the sanitized log text is built, and stale frames
        // are dropped with only their size logged.
        val accepted = deviceManager.currentTransportCallbackAccepted()
        val session = deviceManager.currentDeviceControlSession()
        val frameLog = BleProtocolLogSanitizer.sanitize(payload)
        if (!accepted) {
            Log.w("BleDeviceManager", "丢弃旧 ref/epoch/account 的命令回调(${payload.size}字节)")
            return
        }
        val message = String(payload, Charsets.UTF_8)
        val cardProbe = deviceManager.cardInfoProbe
        // Lines consumed by a submitted card probe of the current transport session are neither
        // logged nor parsed further.
        if (cardProbe?.submitted == true && cardProbe.session == deviceManager.currentTransportSession() && cardProbe.info.consume(message)) return
        Log.d("BleDeviceManager", "收到命令通知: ${frameLog.text} (${payload.size}字节)")

        // Headset feedback is read line by line only for a confirmed HERA_CARD_PRO, and each
        // observed event is published and reconciled.
        if (session != null && message.contains("MCU&EVT&HEADSET&") &&
            deviceManager.confirmedDeviceModelFor(session.ref.type, session.ref.normalizedMac) == DeviceModel.HERA_CARD_PRO) {
            message.lineSequence().forEach { line ->
                deviceManager.proHeadsetFeedback.observe(session, line)?.let {
                    ProHeadsetFeedbackEvents.publish(it)
                    deviceManager.reconcileProHeadsetOutput(session, it.stage)
                }
            }
        }

        // 解析MCU消息
        try {
            // The parser is chosen by the current device type. Status messages give clock-idle
            // evidence with the session and value, and recording activity records null and -1 at
            // the same monotonic clock.
            if (deviceManager._currentDevice.value?.deviceType == DeviceType.MR20) {
                val mr20Msg = Mr20MessageParser.parse(message)
                Log.d("BleDeviceManager", "解析MR20消息: ${mr20Msg::class.java.simpleName}")
                if (mr20Msg is Mr20Message.Status) deviceManager.clockIdleEvidence.observe(deviceManager.currentDeviceControlSession(), mr20Msg.value, SystemClock.elapsedRealtime())
                else if (mr20Msg is Mr20Message.RecordingRuntime || mr20Msg is Mr20Message.StartFile || mr20Msg is Mr20Message.PauseOk || mr20Msg is Mr20Message.ResumeOk || mr20Msg is Mr20Message.StopOk) deviceManager.clockIdleEvidence.observe(null, -1, SystemClock.elapsedRealtime())
                deviceManager.handleMr20Message(mr20Msg, session)
            } else {
                val mcuMessage = McuMessageParser.parse(message)
                Log.d("BleDeviceManager", "解析MCU消息: ${mcuMessage::class.java.simpleName}")
                if (mcuMessage is McuMessage.Status) deviceManager.clockIdleEvidence.observe(deviceManager.currentDeviceControlSession(), mcuMessage.value, SystemClock.elapsedRealtime())
                else if (mcuMessage is McuMessage.RecordingRuntime || mcuMessage is McuMessage.StartFile || mcuMessage is McuMessage.PauseOk || mcuMessage is McuMessage.ResumeOk || mcuMessage is McuMessage.StopOk) deviceManager.clockIdleEvidence.observe(null, -1, SystemClock.elapsedRealtime())
                deviceManager.handleMcuMessage(mcuMessage, session)
            }
        } catch (e: Exception) {
            Log.e("BleDeviceManager", "解析MCU消息失败: ${frameLog.text}", e)
            Log.e("BLE_COMMUNICATION", "❌ 解析MCU消息失败: ${frameLog.text}", e)
        }
    }

    override fun onWriteComplete(success: Boolean) {
        Log.d("BleDeviceManager", "命令写入完成: $success")
    }

    /**
     * Only this exact error string while CONNECTING for PROVISIONING, without a user-requested
     * disconnect, records the transport as an interrupted pairing.
     */
    override fun onError(error: String) {
        if (error == "BLE连接失败: 133" && deviceManager._connectionState.value == ConnectionState.CONNECTING &&
            deviceManager.sessionPurpose == DeviceSessionPurpose.PROVISIONING && !deviceManager.userIntentionalDisconnect) {
            deviceManager.interruptedPairingTransport = deviceManager.deviceSessionCoordinator.transportSession()
        }
        // 连接流水失败：结算本轮连接。
        deviceManager.settleConnectionPipeline(PipelineOutcome.FAILED, PipelineReason.GATT_CONNECT_FAILED)
        Log.e("BLE_COMMUNICATION", "BLE错误: $error")
        onDisconnected()
    }

    /**
     * Audio payloads are ignored by this listener.
     */
    override fun onAudioNotify(payload: ByteArray) {
        // 音频数据在此不处理
    }

    /**
     * Delegates to the interface default; handshake MTU results arrive through the
     * requestMtuBeforeHandshake callback instead.
     */
    override fun onMtuChanged(mtu: Int, success: Boolean) {
        super.onMtuChanged(mtu, success)
    }
}
