package com.ralsanix.ai.box.sdk.device

/**
 * 设备信息
 * 用于存储设备的基本信息
 */
data class DeviceInfo(
    val address: String,
    val name: String,
    val isConnected: Boolean,
    val rssi: Int
)
