/*
 * Possible results of a reconnect request: reconnect, ask for a prerequisite, or do nothing.
 */
package com.bravavio.aiows.android.box.device

enum class BleReconnectAction {
    RECONNECT,
    REQUEST_PERMISSION,
    REQUEST_BLUETOOTH_ENABLE,
    REQUEST_LOCATION_ENABLE,
    NO_PAIRED_DEVICE,
    NOOP_ALREADY_ACTIVE
}
