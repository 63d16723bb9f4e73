package com.bravavio.aiows.android.box.device

/**
 * 设备支持的功能能力位。
 */
data class DeviceCapabilities(
    val fileCatalog: Boolean,
    val bleFileTransfer: Boolean,
    val wifiFileTransfer: Boolean,
    val delete: Boolean,
    val autoSync: Boolean,
    val autoDeleteAfterSync: Boolean,
    val remoteRecording: Boolean,
    val pauseRecording: Boolean,
    val battery: Boolean,
    val storage: Boolean,
    val timeSync: Boolean,
    val firmwareUpdate: Boolean,
    val usbFileAccess: Boolean,
    val destructiveReset: Boolean
)
