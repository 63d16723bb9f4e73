/*
 * Drives the connection lifecycle of one BluetoothDevice through BleClient, keeping the current
 * device, the connected flag and the reconnect counter as shared mutable state. connect tears down
 * any previous session through disconnect and calls BleClient.connect after one second. The BLE
 * layer then reports back through onConnected, onDisconnectedWithReason and onError. Unplanned
 * disconnects and most errors lead into startReconnection, which counts attempts up to
 * maxReconnectAttempts and polls isConnected to detect success. State changes go both to the
 * optional Listener and out as ConnectionEvent values on connectionEvents.
 */
package com.ralsanix.ai.box.sdk.connection

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.ralsanix.ai.box.sdk.BleConstants
import com.ralsanix.ai.box.sdk.GattProfile
import com.ralsanix.ai.box.sdk.ble.BleClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class ConnectionManager(
    private val bleClient: BleClient,
    private val scope: CoroutineScope
) {
    
    companion object {
        private const val TAG = "ConnectionManager"
    }

    interface Listener {
        fun onConnectionStateChanged(device: BluetoothDevice, isConnected: Boolean)
        fun onReconnectionAttempt(device: BluetoothDevice, attempt: Int)
        fun onReconnectionSuccess(device: BluetoothDevice)
        fun onReconnectionFailed(device: BluetoothDevice, reason: String)
        fun onError(error: String)
    }

    private var listener: Listener? = null

    fun setListener(l: Listener?) {
        listener = l
    }
    
    /**
     * Events are sent with tryEmit, which never suspends. With no replay, events emitted while
     * nobody collects are lost, and an event is dropped when slow subscribers have filled the 10
     * extra slots.
     */
    private val _connectionEvents = MutableSharedFlow<ConnectionEvent>(extraBufferCapacity = 10)
    val connectionEvents: SharedFlow<ConnectionEvent> = _connectionEvents.asSharedFlow()

    // 连接状态
    var currentDevice: BluetoothDevice? = null
        private set
    var isConnected: Boolean = false
        private set

    /**
     * Remembered from the last connect so that every reconnect uses the same GattProfile as the
     * first attempt.
     */
    private var currentGattProfile: GattProfile = BleConstants.HERA_CLIP_GATT_PROFILE

    
    // 重连相关
    private var reconnectJob: Job? = null
    /**
     * Holds the backoff wait from onDisconnectedWithReason. It is kept apart from reconnectJob so
     * the isActive guard in startReconnection does not see the pending wait as a running
     * reconnect.
     */
    private var reconnectDelayJob: Job? = null
    private var connectJob: Job? = null
    /**
     * Incremented inside each reconnect job before it connects, and reset to 0 by connect,
     * stopReconnection and onConnected. Both onDisconnectedWithReason and onError compare it with
     * maxReconnectAttempts.
     */
    private var reconnectAttempts = 0
    private val maxReconnectAttempts = 3  // 最多重连3次
    private val reconnectDelay = 2000L
    private val maxReconnectDelay = 10000L
    
    /**
     * 开始连接设备
     * 延迟1秒后开始BLE连接
     */
    fun connect(device: BluetoothDevice, profile: GattProfile = BleConstants.HERA_CLIP_GATT_PROFILE) {
        val deviceName = device.name ?: device.address
        Log.d(TAG, "开始连接设备: $deviceName")
        
        // 清理之前的连接状态
        disconnect()
        
        currentDevice = device
        currentGattProfile = profile
        reconnectAttempts = 0
        isConnected = false
        
        connectJob = scope.launch {
            // 延迟1秒后开始BLE连接
            delay(1000)
            
            // The recheck skips the connect when disconnect or another connect ran during the
            // one-second wait and cleared or replaced currentDevice.
            if (currentDevice == device && !isConnected) {
                Log.d("BLE_COMMUNICATION", "开始BLE连接")
                bleClient.connect(device, currentGattProfile)
            }
        }
    }
    
    /**
     * 停止重连
     */
    fun stopReconnection() {
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectDelayJob?.cancel()
        reconnectDelayJob = null
        reconnectAttempts = 0
    }
    
    /**
     * 断开连接
     */
    fun disconnect() {
        connectJob?.cancel()
        connectJob = null
        stopReconnection()
        
        bleClient.disconnectAndResetSession()
        isConnected = false
        // The device is read before currentDevice is cleared so the listener and the Disconnected
        // event still receive it. Nothing is sent when no device was current.
        val device = currentDevice
        currentDevice = null
        
        // 通知监听器连接已断开
        device?.let {
            listener?.onConnectionStateChanged(it, false)
            _connectionEvents.tryEmit(ConnectionEvent.Disconnected(it))
        }
    }
    
    /**
     * 连接成功回调
     */
    fun onConnected(device: BluetoothDevice) {
        Log.d(TAG, "设备连接成功: ${device.name}")
        isConnected = true
        reconnectAttempts = 0
        
        // Only reconnectJob is cancelled here. A pending reconnectDelayJob ends on its own because
        // its recheck sees isConnected.
        reconnectJob?.cancel()
        reconnectJob = null
        
        listener?.onConnectionStateChanged(device, true)
        _connectionEvents.tryEmit(ConnectionEvent.Connected(device))
    }
    
    /**
     * 连接断开回调（带原因）
     */
    fun onDisconnectedWithReason(device: BluetoothDevice, reason: String) {
        Log.d(TAG, "设备断开连接: ${device.name}, 原因: $reason")
        isConnected = false
        
        listener?.onConnectionStateChanged(device, false)
        _connectionEvents.tryEmit(ConnectionEvent.Disconnected(device))
        
        // 如果是正常断开，不重连
        if (reason.contains("正常断开")) {
            Log.d(TAG, "正常断开，不进行重连")
            return
        }
        
        // 如果是当前设备且未达到最大重连次数，开始重连
        if (currentDevice == device && reconnectAttempts < maxReconnectAttempts && !isConnected) {
            // 连接超时或设备主动断开时使用更长的延迟
            val baseDelay = when {
                reason.contains("连接超时") || reason.contains("设备主动断开") -> {
                    Log.w(TAG, "设备主动断开，使用更长延迟重连")
                    reconnectDelay * 3
                }
                else -> reconnectDelay
            }
            
            // 使用指数退避
            val delay = minOf(baseDelay * (1 shl reconnectAttempts), maxReconnectDelay)
            
            Log.d(TAG, "断开原因: $reason，等待${delay}ms后开始重连... (第${reconnectAttempts+1}次)")
            
            // This wait is kept in reconnectDelayJob, so stopReconnection cancels it. The
            // recheck after the delay drops it when the device changed or is already connected.
            reconnectDelayJob?.cancel()
            reconnectDelayJob = scope.launch {
                delay(delay)
                if (currentDevice == device && !isConnected) {
                    startReconnection(device)
                }
            }
        } else {
            if (reconnectAttempts >= maxReconnectAttempts) {
                Log.w(TAG, "已达到最大重连次数，停止重连")
            } else if (currentDevice != device) {
                Log.d(TAG, "断开连接的设备不是当前设备，不重连")
            }
        }
    }
    
    /**
     * 错误回调
     */
    fun onError(error: String) {
        Log.e(TAG, "连接错误: $error")
        listener?.onError(error)
        _connectionEvents.tryEmit(ConnectionEvent.Error(error))
        
        // 根据错误类型决定是否重连
        when {
            // These errors are reported but never lead to a reconnect. Any other error starts one
            // when a device is current and attempts remain.
            error.contains("服务发现失败") || error.contains("未找到主服务") -> {
                // 服务发现失败，不重连
                Log.w(TAG, "服务发现失败，不进行重连")
            }
            error.contains("enable notify failed") -> {
                // 特征订阅失败，不重连
                Log.w(TAG, "特征订阅失败，不进行重连")
            }
            else -> {
                // 其他错误，尝试重连
                currentDevice?.let { device ->
                    if (reconnectAttempts < maxReconnectAttempts) {
                        Log.d(TAG, "其他错误，尝试重连")
                        startReconnection(device)
                    }
                }
            }
        }
    }
    
    /**
     * 开始重连
     */
    private fun startReconnection(device: BluetoothDevice) {
        // Prevents a second reconnect loop, since onError and the delayed job from
        // onDisconnectedWithReason can both call this while one is already running.
        if (reconnectJob?.isActive == true) {
            Log.d(TAG, "重连已在进行中，跳过")
            return
        }
        
        if (isConnected) {
            Log.d(TAG, "设备已连接，跳过重连")
            return
        }
        
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            reconnectAttempts++
            Log.d(TAG, "开始第${reconnectAttempts}次重连")
            
            listener?.onReconnectionAttempt(device, reconnectAttempts)
            _connectionEvents.tryEmit(ConnectionEvent.Reconnecting(device, reconnectAttempts))
            
            // 等待一段时间
            delay(reconnectDelay)
            
            // 再次检查是否已重连
            if (isConnected) {
                Log.d(TAG, "重连前设备已连接，取消重连")
                return@launch
            }
            
            try {
                Log.d(TAG, "尝试连接设备: ${device.name}")
                bleClient.connect(device, currentGattProfile)
                
                // 等待连接回调（设置超时）
                val timeout = 5000L
                val checkInterval = 500L
                var waited = 0L
                
                // Polls every 500 ms for up to 5000 ms, so the attempt succeeds only if
                // onConnected sets isConnected within about ten checks.
                while (waited < timeout && !isConnected) {
                    delay(checkInterval)
                    waited += checkInterval
                }
                
                if (isConnected) {
                    Log.d(TAG, "重连成功")
                    listener?.onReconnectionSuccess(device)
                    _connectionEvents.tryEmit(ConnectionEvent.Reconnected(device))
                } else {
                    throw Exception("重连超时")
                }
                
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "重连失败: ${e.message}")
                
                // Retrying launches a fresh job from inside this one. With a maximum of 3, failed
                // attempts 1 and 2 retry, and attempt 3 ends in the failure branch.
                if (reconnectAttempts < maxReconnectAttempts) {
                    // 继续重连；当前任务仍处于活动状态，先清除引用
                    Log.d(TAG, "重连失败，准备下次重连")
                    reconnectJob = null
                    startReconnection(device)
                } else {
                    // 达到最大重连次数
                    Log.w(TAG, "达到最大重连次数，停止重连")
                    listener?.onReconnectionFailed(device, "重连失败，已达到最大尝试次数")
                    _connectionEvents.tryEmit(ConnectionEvent.ReconnectionFailed(device, e.message ?: "未知错误"))
                }
            }
        }
    }
    
    /**
     * 获取当前重连尝试次数
     */
    fun getReconnectAttempts(): Int = reconnectAttempts
}
