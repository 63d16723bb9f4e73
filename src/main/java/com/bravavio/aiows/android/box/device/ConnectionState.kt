package com.bravavio.aiows.android.box.device

/** 设备连接状态 */
enum class ConnectionState {
    /** 未连接 */
    DISCONNECTED,
    /** 正在连接 */
    CONNECTING,
    /** 已连接 */
    CONNECTED,
    /** 正在验证钥匙 */
    KEY_VERIFYING,
    /** 重连中 */
    RECONNECTING
}
