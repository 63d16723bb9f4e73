/*
 * Categories of pairing failure: connection, account, verification, initialization, and disabled
 * Bluetooth, permission or location.
 */
package com.bravavio.aiows.android.box.device

enum class DevicePairingFailureKind {
    CONNECTION,
    ACCOUNT_CONFIRMATION,
    ACCOUNT_REAUTH_REQUIRED,
    ACCOUNT_FORBIDDEN,
    VERIFICATION_REJECTED,
    INITIALIZATION,
    UNKNOWN,
    BLUETOOTH_DISABLED,
    PERMISSION_REQUIRED,
    LOCATION_DISABLED
}
