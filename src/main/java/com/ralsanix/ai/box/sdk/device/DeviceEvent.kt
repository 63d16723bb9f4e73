package com.ralsanix.ai.box.sdk.device

import android.bluetooth.BluetoothDevice

/**
 * 设备事件
 * 用于SharedFlow事件传递
 */
sealed class DeviceEvent {
    /**
     * 设备发现事件
     *
     * @property device 发现的蓝牙设备
     * @property rssi 设备信号强度
     */
    data class Found(val device: BluetoothDevice, val rssi: Int) : DeviceEvent()

    /**
     * 设备连接事件
     *
     * 表示设备成功建立连接
     *
     * @property device 连接的蓝牙设备
     */
    data class Connected(val device: BluetoothDevice) : DeviceEvent()

    /**
     * 设备断开连接事件
     *
     * 表示设备已断开连接
     *
     * @property device 断开的蓝牙设备
     */
    data class Disconnected(val device: BluetoothDevice) : DeviceEvent()

    /**
     * 错误事件
     *
     * 表示设备管理操作过程中发生的错误
     *
     * @property message 错误信息描述
     */
    data class Error(val message: String) : DeviceEvent()
}
