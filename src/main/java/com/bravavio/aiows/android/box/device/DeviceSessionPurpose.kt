/*
 * Two session purposes; no behavior is attached to them here.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceSessionPurpose {
    ACTIVE,
    PROVISIONING,
}
