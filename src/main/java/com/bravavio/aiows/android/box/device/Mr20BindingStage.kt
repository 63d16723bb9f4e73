/*
 * Saga stages in forward order; UNBOUND and BLOCKED accept no events.
 */
package com.bravavio.aiows.android.box.device

enum class Mr20BindingStage {
    GATT_CONNECTING,
    SERVER_BINDING,
    KEY_VERIFYING,
    WIFI_CREDENTIAL_SYNCING,
    READY,
    RESETTING_KEY,
    SERVER_UNBINDING,
    UNBOUND,
    BLOCKED,
}
