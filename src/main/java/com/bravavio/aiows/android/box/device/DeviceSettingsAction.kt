/*
 * Ten settings actions as plain constants, with no data or behavior attached.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceSettingsAction {
    FILE_MANAGEMENT,
    CELLULAR_UPLOAD,
    RECORDING_RETENTION,
    FIRMWARE_UPDATE,
    FIRMWARE_INFORMATION,
    USB_FILE_ACCESS,
    DEVICE_GUIDE,
    DESTRUCTIVE_RESET,
    NORMAL_UNBIND,
    ACCOUNT_REMOVAL,
}
