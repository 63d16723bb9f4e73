package com.bravavio.aiows.android.box.filesync

/**
 * Wi-Fi uplink activation state machine state.
 */
internal enum class WifiActivationState {
    /**
     * CLOSED is the starting state, before any activation window or switch.
     */
    CLOSED,
    APP_U_WINDOW_OPEN,
    PROACTIVE_CONFIRMED,
    EXPLICIT_SWITCH_COMMITTED,
    EXPLICIT_CONFIRMED,
    WIFI_DATA_PLANE_STARTED,
}
