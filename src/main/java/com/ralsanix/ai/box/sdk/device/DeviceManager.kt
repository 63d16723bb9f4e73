/*
 * Sorts BLE scan results into target devices, tracks which devices are connected, and reports each
 * change twice: first to one optional Listener, then as a DeviceEvent on a shared flow. A scan
 * result is kept if the device name starts with a known prefix or the advertised service UUIDs
 * include the clip service. Kept devices are stored by address. Connect and disconnect notices
 * come from outside callers and update the connected set before notifying. The two collections are
 * plain mutable sets and maps with no locking.
 */
package com.ralsanix.ai.box.sdk.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import android.util.Log
import com.ralsanix.ai.box.sdk.BleConstants
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 设备管理器
 * 负责设备扫描过滤、连接状态管理、设备信息维护
 */
class DeviceManager {

    companion object {

        /**
         * 目标设备名称前缀
         * 匹配以这些前缀开头的设备名称，不区分大小写
         */
        private val TARGET_DEVICE_NAME_PREFIXES = listOf("Hera", "Note")
    }

    /**
     * 设备管理器监听器接口
     */
    interface Listener {
        /**
         * 发现设备回调
         * @param device 发现的蓝牙设备
         * @param rssi 设备信号强度
         */
        fun onDeviceFound(device: BluetoothDevice, rssi: Int)

        /**
         * 设备连接回调
         * @param device 连接的蓝牙设备
         */
        fun onDeviceConnected(device: BluetoothDevice)

        /**
         * 设备断开连接回调
         * @param device 断开连接的蓝牙设备
         */
        fun onDeviceDisconnected(device: BluetoothDevice)

        /**
         * 错误回调
         * @param error 错误信息
         */
        fun onError(error: String)
    }

    /**
     * Only one listener is held; setListener replaces it, and passing null stops callbacks while
     * flow events continue.
     */
    private var listener: Listener? = null

    /**
     * The flow has no replay, so collectors that subscribe later miss earlier events. tryEmit
     * never suspends; if 20 events are already waiting for a slow collector, it returns false and
     * that event is not delivered.
     */
    private val _deviceEvents = MutableSharedFlow<DeviceEvent>(extraBufferCapacity = 20)
    val deviceEvents: SharedFlow<DeviceEvent> = _deviceEvents.asSharedFlow()

    // 连接的设备
    private val _connectedDevices = mutableSetOf<BluetoothDevice>()
    /**
     * Each read returns a fresh copy, so callers cannot change the internal set.
     */
    val connectedDevices: Set<BluetoothDevice> get() = _connectedDevices.toSet()

    // 发现的设备
    private val _discoveredDevices = mutableMapOf<String, BluetoothDevice>()
    /**
     * Keyed by address, so repeated scan results for the same device replace the entry instead of
     * adding duplicates.
     */
    val discoveredDevices: Map<String, BluetoothDevice> get() = _discoveredDevices.toMap()

    /**
     * 设置监听器
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * 创建扫描过滤条件
     * 用于过滤Hera Clip设备
     */
    fun createScanFilters(): List<ScanFilter> {
        // This filter checks only the service UUID, while handleScanResult also accepts devices by
        // name prefix.
        return listOf(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(BleConstants.HERA_CLIP_GATT_PROFILE.service))
                .build()
        )
    }

    /**
     * 处理扫描结果
     * 检查是否为目标设备，如果是则添加到设备列表并通知监听器
     */
    fun handleScanResult(result: ScanResult) {
        val device = result.device ?: return
        val rssi = result.rssi
        // The fallback name is used only in log lines here.
        val deviceName = device.name ?: "未知设备"
        
        Log.d("DeviceManager", "处理扫描结果: $deviceName (${device.address}) RSSI: $rssi")
        
        // 检查是否为目标设备
        val matched = isTargetDevice(device, result)
        // Devices that don't match are only logged; they are not stored and produce no event.
        if (matched) {
            Log.d("DeviceManager", "设备匹配成功: $deviceName")
            // 添加到发现的设备列表
            _discoveredDevices[device.address] = device

            // 通知监听器
            listener?.onDeviceFound(device, rssi)

            // 发送事件
            _deviceEvents.tryEmit(DeviceEvent.Found(device, rssi))
        } else {
            Log.d("DeviceManager", "设备不匹配: $deviceName")
        }
    }

    /**
     * 判断是否为目标设备
     * 检查设备名称或服务UUID是否匹配
     */
    private fun isTargetDevice(device: BluetoothDevice, result: ScanResult): Boolean {
        // 检查设备名称
        device.name?.let { name ->
            for (prefix in TARGET_DEVICE_NAME_PREFIXES) {
                // For example "hera-01" matches "Hera" because case is ignored, but "MyHera" does
                // not because the name must start with the prefix.
                if (name.startsWith(prefix, ignoreCase = true)) {
                    Log.d("DeviceManager", "设备名称匹配: $name")
                    return true
                }
            }
        }

        // 检查服务UUID（从扫描记录中）
        val scanRecord = result.scanRecord
        // This second check is reached when the name is null or matches no prefix.
        if (scanRecord != null) {
            val serviceUuids = scanRecord.serviceUuids
            if (serviceUuids != null) {
                for (uuid in serviceUuids) {
                    if (uuid.uuid == BleConstants.HERA_CLIP_GATT_PROFILE.service) {
                        Log.d("DeviceManager", "服务UUID匹配: ${uuid.uuid}")
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * 设备连接成功回调
     *
     * @param device 连接成功的蓝牙设备
     */
    fun onDeviceConnected(device: BluetoothDevice) {
        // Adding a device that is already in the set leaves the set unchanged, but the listener
        // and the event still fire again.
        _connectedDevices.add(device)
        listener?.onDeviceConnected(device)

        // 发送事件
        _deviceEvents.tryEmit(DeviceEvent.Connected(device))
    }

    /**
     * 设备断开连接回调
     *
     * @param device 断开连接的蓝牙设备
     */
    fun onDeviceDisconnected(device: BluetoothDevice) {
        // Removing an unknown device changes nothing, but the callback and event are still sent.
        _connectedDevices.remove(device)
        listener?.onDeviceDisconnected(device)

        // 发送事件
        _deviceEvents.tryEmit(DeviceEvent.Disconnected(device))
    }

    /**
     * 清除发现的设备列表
     */
    fun clearDiscoveredDevices() {
        // Connected devices are not affected.
        _discoveredDevices.clear()
    }

    /**
     * 检查设备是否已连接
     *
     * @param device 要检查的蓝牙设备
     * @return true表示设备已连接，false表示未连接
     */
    fun isConnected(device: BluetoothDevice): Boolean {
        // BluetoothDevice equality compares addresses, so another instance with the same address
        // counts as connected.
        return _connectedDevices.contains(device)
    }

    /**
     * 获取设备信息
     *
     * @param device 要获取信息的蓝牙设备
     * @return 设备信息对象
     */
    fun getDeviceInfo(device: BluetoothDevice): DeviceInfo {
        // RSSI is never stored, so this always reports -1 whatever the last scan saw.
        return DeviceInfo(
            address = device.address,
            name = device.name ?: "未知设备",
            isConnected = isConnected(device),
            rssi = -1
        )
    }
}
