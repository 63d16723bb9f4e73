/*
 * Lists busy causes, from recording states to OTA, binding and key verification, with UNKNOWN as
 * the catch-all.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceSwitchBusyReason {
    RECORDING,
    RECORDING_COMMAND,
    PAUSED,
    STOP_RECORDING_CHECK,
    RECORDING_AUTHORITY,
    FILE_CHANNEL,
    OTA,
    KEY_VERIFICATION,
    BINDING,
    SWITCH_IN_PROGRESS,
    UNKNOWN,
}
