/*
 * Lists four payload-free events; declaration order fixes each one's ordinal.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * Wi-Fi 激活状态机事件。
 */
internal enum class WifiActivationEvent {
    DEVICE_PROACTIVE_MCU_U_WIFI,
    APP_COMMIT_EXPLICIT_SWITCH,
    EXPLICIT_MCU_U_WIFI,
    ENTER_DATA_PLANE,
}
