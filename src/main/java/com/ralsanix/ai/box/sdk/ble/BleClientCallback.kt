/*
 * Receives Android GATT callbacks for a BleClient and turns each one into updates of that client's
 * shared state: connection flags, session epoch, OTA token, negotiated MTU and the single
 * in-flight write slot. Most handlers first read the current session epoch and return early when
 * isStaleGattCallback rejects the GATT. They then queue the work through postGattCallback, tagged
 * with that GATT and epoch, so the client can drop it if the session has moved on. Setup runs in
 * order: connect, then service discovery, then the command CCCD subscription (which sets
 * servicesReady), then a delayed audio subscription. Notifications and completions are fanned out
 * to the listener, the OTA tap and the recording, file-transfer, probe and catalog taps.
 */
package com.ralsanix.ai.box.sdk.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import android.util.Log
import com.ralsanix.ai.box.sdk.BleConstants
import com.ralsanix.ai.box.sdk.protocol.BleProtocolLogSanitizer
import com.ralsanix.ai.box.sdk.protocol.isRecordingControlFrame
import java.nio.charset.StandardCharsets

/** BluetoothGattCallback for [BleClient]. */
internal class BleClientCallback(
    private val bleClient: BleClient,
) : BluetoothGattCallback() {

    /**
     * Handles connects and disconnects. The whole body is queued through postGattCallback, and
     * terminal is true only for STATE_DISCONNECTED. The nested posts reuse the same epoch and
     * terminal flag, so they are tied to the session that was current when the stack reported the
     * change.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Read before posting, so the queued block and every nested delivery compare against the
        // session at callback time, not the one at run time.
        val epoch = bleClient.currentSessionEpoch()
        val terminal = newState == BluetoothProfile.STATE_DISCONNECTED
        bleClient.postGattCallback(
            gatt,
            epoch,
            terminal,
        ) {
        // Updated for every state change, including the intermediate connecting and disconnecting
        // states.
        bleClient.lastGattStatus = status
        // The device name can be null, in which case the log falls back to the device address.
        val deviceName = gatt.device.name ?: gatt.device.address
        Log.d(TAG, "连接状态变化: 设备=$deviceName, status=$status, newState=$newState")
        Log.d(TAG, "连接状态: ${when(newState) {
            BluetoothProfile.STATE_CONNECTED -> "已连接"
            BluetoothProfile.STATE_CONNECTING -> "连接中"
            BluetoothProfile.STATE_DISCONNECTING -> "断开中"
            BluetoothProfile.STATE_DISCONNECTED -> "已断开"
            else -> "未知状态: $newState"
        }}")

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // These flags are reset per connection. servicesReady stays false until the
                    // command CCCD succeeds in onServicesDiscovered, and negotiatedMtu stays null
                    // until a successful onMtuChanged.
                    bleClient.connected = true
                    bleClient.servicesReady = false
                    bleClient.negotiatedMtu = null
                    bleClient.audioNotifyReady = false
                    Log.d("BLE_COMMUNICATION", "BLE连接成功，开始服务发现")
                    // The write queue is flushed on both connect and disconnect, so queued writes
                    // never cross a connection boundary.
                    bleClient.flushWriteQueue()
                    // Starts a deadline labelled as a service-discovery timeout.
                    // onServicesDiscovered removes connectionTimeoutRunnable as its first queued
                    // step.
                    bleClient.armConnectionDeadline(gatt, epoch, "服务发现超时")

                    // 开始心跳监控
                    bleClient.startHeartbeatMonitoring()

                    // The listener and OTA tap go through postGattCallback, which gates on this
                    // GATT and epoch. The recording and file-transfer taps use BleClient's own
                    // dispatch helpers instead.
                    bleClient.postGattCallback(gatt, epoch, terminal) { bleClient.listener?.onConnected(gatt) }
                    bleClient.postGattCallback(gatt, epoch, terminal) { bleClient.otaTap?.onConnected(gatt) }
                    bleClient.dispatchRecordingTap { it.onConnected(gatt) }
                    bleClient.dispatchFileTransferTap { it.onConnected(gatt) }

                    // 连接成功后请求高优先级连接
                    try {
                        // Asking for high connection priority is best effort: an exception is
                        // logged and setup continues with discovery.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                        Log.d(TAG, "请求高优先级连接")
                    } catch (e: Exception) {
                        Log.w(TAG, "请求连接优先级失败: ${e.message}")
                    }

                    // 开始服务发现
                    Log.d(TAG, "🔍 开始服务发现")
                    Log.i("BLE_COMMUNICATION", "🔍 开始服务发现")
                    // A thrown exception aborts setup through failConnectionSetup.
                    // return@postGattCallback leaves only the queued block, not the callback.
                    val discoverResult = try {
                        gatt.discoverServices()
                    } catch (e: Exception) {
                        Log.w(TAG, "服务发现请求异常: ${e.javaClass.simpleName}")
                        bleClient.failConnectionSetup(gatt, epoch, "服务发现请求异常")
                        return@postGattCallback
                    }
                    Log.d(TAG, "🔍 服务发现请求结果: $discoverResult")
                    // A false return means the stack refused to start discovery, and this aborts
                    // setup the same way as an exception.
                    if (discoverResult) {
                        Log.i("BLE_COMMUNICATION", "🔍 服务发现请求结果: true")
                    } else {
                        Log.e("BLE_COMMUNICATION", "❌ 服务发现请求被拒绝")
                        bleClient.failConnectionSetup(gatt, epoch, "服务发现请求被拒绝")
                    }
                } else {
                    // STATE_CONNECTED with a non-success status counts as a failed connect. The
                    // same error text goes to all four consumers.
                    bleClient.connected = false
                    Log.e("BLE_COMMUNICATION", "BLE连接失败: $status")
                    bleClient.postGattCallback(gatt, epoch, terminal) { bleClient.listener?.onError("BLE连接失败: $status") }
                    bleClient.postGattCallback(gatt, epoch, terminal) { bleClient.otaTap?.onError("BLE连接失败: $status") }
                    bleClient.dispatchRecordingTap { it.onError("BLE连接失败: $status") }
                    bleClient.dispatchFileTransferTap { it.onError("BLE连接失败: $status") }
                }
            }
            // On disconnect, per-session state is cleared before any consumer is notified.
            BluetoothProfile.STATE_DISCONNECTED -> {
                // Drop any pending drain watchdog for the closed session.
                bleClient.fileTransferDrainWatchdog.clear()
                // A disconnect of the current GATT before services became ready aborts the connect attempt.
                val terminalConnectAbort = !bleClient.servicesReady && bleClient.gatt == gatt
                // Clearing servicesReady here means a later disconnect of the same GATT is not
                // mistaken for a setup abort, because the abort test has already been computed
                // above.
                bleClient.connected = false
                bleClient.servicesReady = false
                bleClient.audioNotifyReady = false
                // 分析断开原因
                val disconnectReason = when (status) {
                    BluetoothGatt.GATT_SUCCESS -> "正常断开"
                    8 -> "连接被拒绝"
                    19 -> "连接超时或设备主动断开"
                    133 -> "通用错误"
                    else -> "未知错误: $status"
                }
                Log.d("BLE_COMMUNICATION", "BLE连接断开: $disconnectReason")

                // 断开后恢复默认的音频订阅期望
                bleClient.audioNotifyDesired = true
                // 清除 OTA token
                bleClient.otaToken = null
                // Consumers are captured before the possible session reset below, so they still
                // receive this disconnect.
                bleClient.flushWriteQueue()
                // Listeners are captured before any session reset so the disconnect reaches the previous owner.
                val audioListener = bleClient.listener
                val otaHandler = bleClient.otaTap

                // Starts as the callback's epoch. On an abort it is re-read after
                // disconnectAndResetSession, so delivery is checked against the session that
                // follows the reset.
                var deliveryEpoch = epoch
                if (terminalConnectAbort) {
                    // An abort resets the session and posts a terminal error. A GATT_SUCCESS
                    // status gets the "disconnected before ready" text; any other status gets the
                    // connect-failure text with the code.
                    bleClient.disconnectAndResetSession()
                    bleClient.postTerminalError(
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            "设备在连接就绪前断开"
                        } else {
                            "BLE连接失败: $status"
                        },
                    )
                    deliveryEpoch = bleClient.currentSessionEpoch()
                }
                // One lambda shared by both delivery paths. It gives each captured consumer both
                // the plain and the reason-carrying disconnect call.
                val deliverDisconnected = {
                    audioListener?.onDisconnected()
                    audioListener?.onDisconnectedWithReason(disconnectReason)
                    otaHandler?.onDisconnected()
                    otaHandler?.onDisconnectedWithReason(disconnectReason)
                }
                if (terminalConnectAbort) {
                    // closingGatt is cleared only on the abort path.
                    bleClient.closingGatt = null
                    val currentEpoch = deliveryEpoch
                    // Delivered only if no newer session has started since the reset.
                    bleClient.main.post {
                        if (currentEpoch == bleClient.currentSessionEpoch()) {
                            deliverDisconnected()
                        }
                    }
                } else {
                    // The normal path uses standard gating with the callback's epoch and the
                    // terminal flag.
                    bleClient.postGattCallback(gatt, deliveryEpoch, terminal) { deliverDisconnected() }
                }
                // Taps are told about the disconnect on both paths. The catalog tap gets
                // disconnects here but no connect call above.
                bleClient.dispatchRecordingTap { it.onDisconnected() }
                bleClient.dispatchRecordingTap { it.onDisconnectedWithReason(disconnectReason) }
                bleClient.dispatchFileTransferTap { it.onDisconnected() }
                bleClient.dispatchFileTransferTap { it.onDisconnectedWithReason(disconnectReason) }
                bleClient.dispatchCatalogTap { it.onDisconnected() }
                bleClient.dispatchCatalogTap { it.onDisconnectedWithReason(disconnectReason) }
            }
            else -> {
                // Intermediate states need no action.
            }
        }
        }
    }

    /**
     * The timeout is cancelled first, so the discovery deadline cannot fire after discovery has
     * completed, whether it succeeded or failed.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val epoch = bleClient.currentSessionEpoch()
        if (bleClient.isStaleGattCallback(gatt, "onServicesDiscovered")) return
        bleClient.postGattCallback(gatt, epoch) {
        bleClient.connectionTimeoutRunnable?.let { bleClient.main.removeCallbacks(it) }
        bleClient.connectionTimeoutRunnable = null

        bleClient.lastGattStatus = status
        Log.d(TAG, "🔍 服务发现完成，状态: $status")
        Log.i("BLE_COMMUNICATION", "🔍 服务发现完成，状态: $status")

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // 查找主服务
            val cardService = gatt.getService(bleClient.gattProfile.service)
        if (cardService != null) {
            Log.d(TAG, "找到主服务: ${bleClient.gattProfile.service}")

            // 打印所有特征值信息
            val characteristics = cardService.characteristics
            Log.d(TAG, "主服务包含 ${characteristics.size} 个特征值:")
            // This loop only logs. It decodes the properties bitmask into the five names checked,
            // in a fixed order.
            characteristics.forEachIndexed { index, characteristic ->
                val uuid = characteristic.uuid
                val properties = characteristic.properties
                var propertiesStr = mutableListOf<String>()
                if (properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                    propertiesStr.add("READ")
                }
                if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
                    propertiesStr.add("WRITE")
                }
                if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
                    propertiesStr.add("WRITE_NO_RESPONSE")
                }
                if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                    propertiesStr.add("NOTIFY")
                }
                if (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                    propertiesStr.add("INDICATE")
                }

                Log.d(TAG, "  特征值 ${index + 1}: $uuid (属性: ${propertiesStr.joinToString(", ")})")
            }

            Log.d(TAG, "开始订阅特征")

            // 启用CMD通知
            val cmdNotifySuccess = bleClient.enableNotify(bleClient.gattProfile.commandNotify) { success ->
                Log.d(TAG, "CMD CCCD 订阅完成: success=$success")

                if (success) {
                    // This is the point where the connection becomes usable. From here on a
                    // disconnect is no longer treated as a connect abort.
                    bleClient.servicesReady = true
                    Log.d(TAG, "✅ 核心特征订阅成功，连接就绪")
                    Log.i("BLE_COMMUNICATION", "✅ 核心特征订阅成功，连接就绪")
                    bleClient.postGattCallback(gatt, epoch) { bleClient.listener?.onServicesReady() }
                    bleClient.postGattCallback(gatt, epoch) { bleClient.otaTap?.onServicesReady() }
                    bleClient.dispatchRecordingTap { it.onServicesReady() }
                    bleClient.dispatchFileTransferTap { it.onServicesReady() }
                } else {
                    // On a failed command subscription servicesReady stays false and all four
                    // consumers receive the error.
                    bleClient.servicesReady = false
                    Log.e(TAG, "❌ 核心特征 CCCD 订阅失败")
                    bleClient.postGattCallback(gatt, epoch) { bleClient.listener?.onError("核心特征订阅失败") }
                    bleClient.postGattCallback(gatt, epoch) { bleClient.otaTap?.onError("核心特征订阅失败") }
                    bleClient.dispatchRecordingTap { it.onError("核心特征订阅失败") }
                    bleClient.dispatchFileTransferTap { it.onError("核心特征订阅失败") }
                }
            }

            Log.d(TAG, "CMD特征订阅结果: $cmdNotifySuccess")

            // 单独订阅音频特征（确保设备完全准备好）
            var audioCharacteristic = cardService.getCharacteristic(bleClient.gattProfile.audioNotify)
            if (audioCharacteristic != null) {
                Log.d(TAG, "音频特征存在，属性: ${audioCharacteristic.properties}")
                Log.d(TAG, "音频特征支持通知: ${audioCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0}")

                // 延迟订阅音频特征，确保设备完全准备好
                Log.d(TAG, "延迟订阅音频特征，确保设备完全准备好")
                // Fires after 3000 ms. acceptsGatt rechecks the same GATT and epoch, so a
                // reconnect during the delay stops it. audioNotifyDesired is reset to true on
                // every disconnect.
                bleClient.main.postDelayed({
                    if (!bleClient.acceptsGatt(gatt, epoch)) {
                        return@postDelayed
                    }
                    // 当前期望不订阅音频(录音中)时跳过自动订阅
                    if (!bleClient.audioNotifyDesired) {
                        Log.d(TAG, "当前期望不订阅音频(录音中),跳过 onServicesDiscovered 自动订阅")
                        return@postDelayed
                    }
                    Log.d(TAG, "开始订阅音频特征")
                    // The retry behaviour lives in enableAudioNotifyWithRetry. Only its result is
                    // logged here.
                    val audioNotifySuccessDelayed = bleClient.enableAudioNotifyWithRetry()
                    Log.d(TAG, "延迟订阅AUDIO特征结果: $audioNotifySuccessDelayed")
                }, 3000) // 延迟3秒订阅
            } else {
                Log.e(TAG, "音频特征不存在: ${bleClient.gattProfile.audioNotify}")
            }

            } else {
                // A missing service is reported to consumers, while servicesReady stays false.
                Log.e(TAG, "未找到主服务: ${bleClient.gattProfile.service}")
                bleClient.postGattCallback(gatt, epoch) { bleClient.listener?.onError("未找到主服务") }
                bleClient.postGattCallback(gatt, epoch) { bleClient.otaTap?.onError("未找到主服务") }
                bleClient.dispatchRecordingTap { it.onError("未找到主服务") }
                bleClient.dispatchFileTransferTap { it.onError("未找到主服务") }
            }
        } else {
            // A failed discovery status is reported to all four consumers. The deadline was
            // already cancelled above.
            Log.e(TAG, "❌ 服务发现失败: $status")
            Log.e("BLE_COMMUNICATION", "❌ 服务发现失败: $status")
            bleClient.postGattCallback(gatt, epoch) { bleClient.listener?.onError("服务发现失败: $status") }
            bleClient.postGattCallback(gatt, epoch) { bleClient.otaTap?.onError("服务发现失败: $status") }
            bleClient.dispatchRecordingTap { it.onError("服务发现失败: $status") }
            bleClient.dispatchFileTransferTap { it.onError("服务发现失败: $status") }
        }
        }
    }

    /**
     * Some work runs at once on the callback thread: parsing, reply matching, preemption receipt,
     * card-info matching and recording-state dispatch. Listener and OTA tap delivery are queued.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val epoch = bleClient.currentSessionEpoch()
        if (bleClient.isStaleGattCallback(gatt, "onCharacteristicChanged")) return
        val charUuid = characteristic.uuid
        // The value is copied so every queued and dispatched consumer holds its own snapshot,
        // independent of the characteristic object. A null value drops the notification before the
        // heartbeat update.
        val value = characteristic.value?.copyOf() ?: return

        // 简单心跳相关：更新最后活跃时间
        bleClient.updateHeartbeat()

        // OTA Actions TX 优先路由
        if (charUuid == bleClient.actionsTx) {
            // Actions TX frames go only to actionsOtaListener, and only if an OTA token exists
            // when the queued block runs. The return skips the command and audio routing.
            bleClient.postGattCallback(gatt, epoch) {
                if (bleClient.otaToken != null) {
                    bleClient.actionsOtaListener?.notification(value)
                }
            }
            return
        }

        when (charUuid) {
            bleClient.gattProfile.commandNotify -> {
                // 指令通知：输出脱敏后的可读日志
                val command = BleProtocolLogSanitizer.sanitize(value)
                Log.d(TAG, "📥 接收指令: ${command.text} (${value.size}字节)")
                command.hex?.let { Log.d(TAG, "📥 接收指令(HEX): $it") }
                Log.i("BLE_COMMUNICATION", "📥 接收指令: ${command.text} (${value.size}字节)")
                // runCatching keeps an exception thrown by the wire observer from interrupting
                // routing.
                BleWireObserver.current?.runCatching { onCommandNotify(value) }
                // Matched immediately with the callback's epoch. The resulting serial is bound
                // around each consumer call below.
                val cardStatusSerial = bleClient.consumeCardStatusReply(value, epoch)
                // The preemption receipt is fed only under this one profile, stamped with the
                // monotonic elapsedRealtime clock.
                if (bleClient.gattProfile == BleConstants.HERA_CLIP_GATT_PROFILE) {
                    bleClient.cardRecordingPreemptionReceipt.onReply(
                        epoch,
                        value,
                        SystemClock.elapsedRealtime(),
                    )
                }
                // postGattCallback's gating is not enough for this listener call: it is also
                // skipped if the client has disconnected by the time it runs.
                bleClient.postGattCallback(gatt, epoch) {
                    // The session and GATT must still be current when the delivery runs.
                    if (bleClient.connected &&
                        bleClient.gatt == gatt &&
                        epoch == bleClient.currentSessionEpoch()
                    ) {
                        // The serial is bound only for the duration of the listener call and
                        // removed in finally, even if the listener throws.
                        bleClient.cardStatusDeliverySerial.set(cardStatusSerial)
                        try {
                            bleClient.listener?.onCommandNotify(value)
                        } finally {
                            bleClient.cardStatusDeliverySerial.remove()
                        }
                    }
                }
                // Battery and firmware replies are matched to their pending card-info query;
                // any other frame carries no reply serial.
                val cardInfoReplySerial = if (
                    bleClient.gattProfile == BleConstants.HERA_CLIP_GATT_PROFILE &&
                    value.size > 8
                ) {
                    // Example: bytes "MCU&BAT&87" followed by NUL padding are decoded, cut at the
                    // first NUL and trimmed. Then "87", the text before the next '&', parses as an
                    // integer, so a battery reply is received. The value must be longer than 8
                    // bytes to be parsed at all.
                    val text = String(value, StandardCharsets.UTF_8)
                        .substringBefore('\u0000')
                        .trim()
                    when {
                        // A battery frame whose field after the prefix is not an integer matches
                        // nothing and yields null.
                        text.startsWith("MCU&BAT&") &&
                            text.substring("MCU&BAT&".length)
                                .substringBefore('&')
                                .toIntOrNull() != null ->
                            bleClient.cardInfoQueries.receive(epoch, CardInfoQueryTrace.Kind.BATTERY)
                        // A firmware frame counts only when something non-blank follows the
                        // prefix.
                        text.startsWith("MCU&FW&") &&
                            text.substring("MCU&FW&".length)
                                .isNotBlank() ->
                            bleClient.cardInfoQueries.receive(epoch, CardInfoQueryTrace.Kind.FIRMWARE)
                        else -> null
                    }
                } else {
                    null
                }
                // The OTA tap gets both the card-status serial and the card-info serial, bound
                // around its call and removed in finally.
                bleClient.postGattCallback(gatt, epoch) {
                    bleClient.cardStatusDeliverySerial.set(cardStatusSerial)
                    bleClient.cardInfoReplySerial.set(cardInfoReplySerial)
                    try {
                        bleClient.otaTap?.onCommandNotify(value)
                    } finally {
                        bleClient.cardInfoReplySerial.remove()
                        bleClient.cardStatusDeliverySerial.remove()
                    }
                }
                // catalog 或文件传输活跃时跳过录音通道，除非 catalog 显式转发录音控制帧。
                if ((bleClient.catalogTap == null && !bleClient.fileTransferTapActive) ||
                    (
                        bleClient.catalogForwardsRecordingControl &&
                            isRecordingControlFrame(value)
                    )
                ) {
                    // The recording tap is reached when neither a catalog tap nor a file transfer
                    // is active, or when the catalog forwards recording control and this frame is
                    // a recording control frame.
                    bleClient.dispatchRecordingTap {
                        // Bind the card-status serial for this delivery only.
                        bleClient.cardStatusDeliverySerial.set(cardStatusSerial)
                        try {
                            it.onCommandNotify(value)
                        } finally {
                            bleClient.cardStatusDeliverySerial.remove()
                        }
                    }
                }
                // File-transfer, probe and catalog taps get every command frame without filtering.
                bleClient.dispatchFileTransferTap { it.onCommandNotify(value) }
                bleClient.dispatchProbeTap { it.onCommandNotify(value) }
                bleClient.dispatchCatalogTap { it.onCommandNotify(value) }
                // Only the current session's GATT may advance recording state.
                if (bleClient.connected &&
                    bleClient.gatt == gatt &&
                    epoch == bleClient.currentSessionEpoch()
                ) {
                    // Recording-state observers run synchronously, with the same current-session
                    // check as the listener delivery.
                    bleClient.recordingStateObservers.dispatch(value, epoch)
                }
            }
            // Audio frames are forwarded unchanged. The listener delivery is queued; the taps are
            // dispatched directly.
            bleClient.gattProfile.audioNotify -> {
                // 音频数据：原样透传，由文件层处理
                BleWireObserver.current?.runCatching {
                    onAudioNotify(value.size)
                }
                val bytes = value
                val header = if (bytes.isNotEmpty()) bytes.take(8).joinToString(" ") { "%02X".format(it) } else ""
                bleClient.postGattCallback(gatt, epoch) { bleClient.listener?.onAudioNotify(bytes) }
                // The recording tap is skipped while a file transfer owns the audio stream.
                if (!bleClient.fileTransferTapActive) {
                    // While a file transfer is active, the recording tap does not see audio.
                    bleClient.dispatchRecordingTap { it.onAudioNotify(bytes) }
                }
                // Watchdog ingress and file-transfer delivery share one critical section.
                synchronized(bleClient.fileTransferDrainLock) {
                    // Recording ingress and dispatching under fileTransferDrainLock keeps the
                    // watchdog's view in the same order as the deliveries.
                    bleClient.fileTransferDrainWatchdog.onIngress(epoch, bytes.size)
                    bleClient.dispatchFileTransferTap { it.onAudioNotify(bytes) }
                }
                bleClient.dispatchProbeTap { it.onAudioNotify(bytes) }
            }
        else -> {
            }
        }
    }

    /**
     * Handles write completions, taking one of three routes: Actions RX writes, OTA frame writes
     * while a token exists, and ordinary command writes.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        val epoch = bleClient.currentSessionEpoch()
        // The status is recorded only for non-stale callbacks.
        if (bleClient.isStaleGattCallback(gatt, "onCharacteristicWrite")) return
        bleClient.lastGattStatus = status
        val success = status == BluetoothGatt.GATT_SUCCESS
        // OTA Actions RX 写入完成路由
        if (bleClient.otaToken != null && characteristic.uuid == bleClient.actionsRx) {
            // Actions RX completions go only to actionsOtaListener and return before the in-flight
            // settle code below.
            bleClient.postGattCallback(gatt, epoch) { bleClient.actionsOtaListener?.written(success) }
            return
        }
        // Any other write while an OTA token exists is treated as an OTA frame. Its raw success
        // goes to four consumers, without the catalog tap and without settling the in-flight slot
        // here.
        if (bleClient.otaToken != null) {
            // OTA 帧写入（使用旧 otaToken 路径但写入的是 CMD 特征）
            if (!success) {
                Log.e(TAG, "❌ OTA 帧写入失败 (状态码: $status)")
            }
            bleClient.postGattCallback(gatt, epoch) { bleClient.listener?.onWriteComplete(success) }
            bleClient.postGattCallback(gatt, epoch) { bleClient.otaTap?.onWriteComplete(success) }
            bleClient.dispatchRecordingTap { it.onWriteComplete(success) }
            bleClient.dispatchFileTransferTap { it.onWriteComplete(success) }
            return
        }
        // 解绑指令写入后设备可能立即断开，此时状态码 133 也视为写入成功
        val value = characteristic.value ?: ByteArray(0)
        // The full value is decoded to test for the unbind command. Only the sanitized text is
        // logged.
        val commandText = String(value, StandardCharsets.UTF_8)
        val sanitizedText = BleProtocolLogSanitizer.sanitize(value).text
        val isUnbindCommand = commandText.contains("BLE&OFF")
        val isDisconnectStatus = status == 133 // 已断开状态
        
        if (success) {
            Log.d(TAG, "✅ 指令写入完成: $sanitizedText (状态码: $status)")
            Log.i("BLE_COMMUNICATION", "✅ 指令写入完成: $sanitizedText (状态码: $status)")
        } else if (isUnbindCommand && isDisconnectStatus) {
            // 解绑指令返回已断开状态码视为正常
            Log.d(TAG, "✅ 解绑指令写入完成: $sanitizedText (状态码: $status - 设备已开始断开连接)")
            Log.i("BLE_COMMUNICATION", "✅ 解绑指令写入完成: $sanitizedText (状态码: $status - 设备已开始断开连接)")
        } else {
            Log.e(TAG, "❌ 指令写入失败: $sanitizedText (状态码: $status)")
            Log.e("BLE_COMMUNICATION", "❌ 指令写入失败: $sanitizedText (状态码: $status)")
        }

        // Example: an unbind write completing with status 133 gives effectiveSuccess true, while
        // any other command with status 133 gives false.
        val effectiveSuccess = success || (isUnbindCommand && isDisconnectStatus)

        bleClient.postGattCallback(gatt, epoch) { bleClient.listener?.onWriteComplete(effectiveSuccess) }
        bleClient.postGattCallback(gatt, epoch) { bleClient.otaTap?.onWriteComplete(effectiveSuccess) }
        bleClient.dispatchRecordingTap { it.onWriteComplete(effectiveSuccess) }
        bleClient.dispatchFileTransferTap { it.onWriteComplete(effectiveSuccess) }
        bleClient.dispatchCatalogTap { it.onWriteComplete(effectiveSuccess) }

        // Settle the in-flight characteristic write on the callback queue.
        bleClient.postGattCallback(gatt, epoch) {
            // The ack-timeout flag is cleared even when the callback does not match the in-flight
            // write.
            bleClient.writeAckTimedOutSinceLastSettle = false
            // The slot is settled only when the in-flight write is a characteristic write. The
            // effective success and the raw status are both passed on.
            if (bleClient.inFlightWrite is BleClient.PendingGattWrite.Characteristic) {
                bleClient.onWriteSettled(effectiveSuccess, status)
            } else {
                Log.w(TAG, "忽略与当前在飞操作不匹配的特征写回调")
            }
        }
    }


    /**
     * The status, negotiated MTU and handshake settle are all applied inside the queued block, in
     * that order.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        val epoch = bleClient.currentSessionEpoch()
        if (bleClient.isStaleGattCallback(gatt, "onMtuChanged")) return
        bleClient.postGattCallback(gatt, epoch) {
            bleClient.lastGattStatus = status
            val success = status == BluetoothGatt.GATT_SUCCESS
            if (success) {
                // Record negotiated MTU
                bleClient.negotiatedMtu = mtu
            }
            Log.d(TAG, "MTU 协商完成: mtu=$mtu, status=$status, success=$success")
            if (success) {
                Log.i("BLE_COMMUNICATION", "MTU 协商完成: mtu=$mtu, success=true")
            } else {
                Log.e("BLE_COMMUNICATION", "❌ MTU 协商失败: mtu=$mtu, status=$status")
            }
            // Connection handshake owns the in-flight slot; dispatch settlement explicitly.
            val handshakeWrite = bleClient.inFlightWrite
            // The MTU request owns the in-flight slot only if it matches both this exact GATT
            // instance (identity) and this epoch. Otherwise no settle happens, but consumers are
            // still notified.
            if (handshakeWrite is BleClient.PendingGattWrite.Mtu &&
                handshakeWrite.gatt === gatt &&
                handshakeWrite.epoch == epoch
            ) {
                Log.i(TAG, "握手 MTU 完成: epoch=$epoch mtu=$mtu status=$status")
                bleClient.onWriteSettled(success)
            }
            // Consumer delivery is queued a second time from inside the queued block, so it runs
            // after the handshake settle.
            bleClient.postGattCallback(gatt, epoch) { bleClient.listener?.onMtuChanged(mtu, success) }
            bleClient.postGattCallback(gatt, epoch) { bleClient.otaTap?.onMtuChanged(mtu, success) }
            bleClient.dispatchRecordingTap { it.onMtuChanged(mtu, success) }
            bleClient.dispatchFileTransferTap { it.onMtuChanged(mtu, success) }
        }
    }

    /**
     * Older form of the read callback: the value is taken from the characteristic object and
     * treated as empty when null.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        // Older callback form: the value is read from the characteristic object.
        @Suppress("DEPRECATION")
        deliverActionsRevision(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
    }

    /**
     * Newer form that receives the value directly. Both forms share one delivery path.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        deliverActionsRevision(gatt, characteristic, value, status)
    }

    /**
     * Delivers the firmware revision read to the OTA listener. Reads of any other characteristic,
     * and stale callbacks, are ignored.
     */
    private fun deliverActionsRevision(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        val callbackEpoch = bleClient.currentSessionEpoch()
        if (characteristic.uuid != bleClient.firmwareRevision ||
            bleClient.isStaleGattCallback(gatt, "Actions DIS read")
        ) {
            return
        }
        // Deliver only if the OTA token and listener are unchanged when the callback runs.
        val revisionToken = bleClient.otaToken ?: return
        val revisionListener = bleClient.actionsOtaListener ?: return
        // Example: "1.2.0" followed by a NUL and a space trims to "1.2.0", because every char up
        // to ' ' is trimmed. An all-blank value or a failed status gives null.
        val revision = if (status == BluetoothGatt.GATT_SUCCESS) {
            String(value, StandardCharsets.UTF_8).trim { it <= ' ' }.ifEmpty { null }
        } else {
            null
        }
        bleClient.postGattCallback(gatt, callbackEpoch) {
            if (bleClient.otaToken === revisionToken &&
                bleClient.actionsOtaListener === revisionListener
            ) {
                revisionListener.revision(revision)
            }
        }
    }

    /**
     * Handles CCCD and other descriptor write completions.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        val epoch = bleClient.currentSessionEpoch()
        if (bleClient.isStaleGattCallback(gatt, "onDescriptorWrite")) return
        bleClient.lastGattStatus = status
        val success = status == BluetoothGatt.GATT_SUCCESS
        val characteristic = descriptor.characteristic

        // OTA Actions TX 描述符写入完成路由
        if (bleClient.otaToken != null && characteristic.uuid == bleClient.actionsTx) {
            // Actions TX subscription results go to actionsOtaListener.subscribed and do not
            // settle the in-flight slot.
            bleClient.postGattCallback(gatt, epoch) { bleClient.actionsOtaListener?.subscribed(success) }
            return
        }

        Log.d(TAG, "描述符写入完成: ${if (success) "成功" else "失败"} (状态码: $status, 特征: ${characteristic.uuid})")

        if (success) {
            Log.d(TAG, "特征通知已完全启用: ${characteristic.uuid}")
        } else {
            Log.e(TAG, "特征通知启用失败: ${characteristic.uuid}")
        }

        // Settle the in-flight descriptor write if it belongs to this characteristic.
        bleClient.postGattCallback(gatt, epoch) {
            // The slot is settled only by a descriptor write for the same characteristic UUID.
            // Unlike the characteristic-write path, the ack-timeout flag is cleared only on a
            // match.
            val descriptorWrite = bleClient.inFlightWrite
            if (descriptorWrite is BleClient.PendingGattWrite.Descriptor &&
                descriptorWrite.characteristicUuid == characteristic.uuid
            ) {
                bleClient.writeAckTimedOutSinceLastSettle = false
                bleClient.onWriteSettled(success)
            } else {
                Log.w(TAG, "忽略与当前在飞操作不匹配的描述符写回调: ${characteristic.uuid}")
            }
        }
    }

    private companion object {
        /**
         * Every log in this class uses this tag, except the mirrored BLE_COMMUNICATION lines.
         */
        const val TAG = "BleClient"
    }
}
