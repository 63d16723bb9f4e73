/*
 * Maps the busy reasons that blocked a device switch or addition to a single user-facing string
 * resource. The checks run in a fixed priority, so the first match wins when several reasons are
 * present. additionMessageRes() checks three addition-specific reasons first and otherwise falls
 * back to the switch message.
 */
@file:JvmName("DeviceSwitchStateKt")

package com.bravavio.aiows.android.box.device

import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

/**
 * Both functions would compile to a static userMessageRes(Set), so this JVM name avoids the
 * signature clash. The function only delegates.
 */
@JvmName("userMessageResOf")
fun userMessageRes(reasons: Set<DeviceSwitchBusyReason>): Int = reasons.userMessageRes()

@StringRes
fun Set<DeviceSwitchBusyReason>.userMessageRes(): Int = when {
    // RECORDING_COMMAND beats every other reason. For example, {RECORDING, OTA} gets the recording
    // message because that check comes before the OTA check.
    DeviceSwitchBusyReason.RECORDING_COMMAND in this ->
        R.string.device_switch_blocked_recording_command
    any {
        it == DeviceSwitchBusyReason.RECORDING ||
            it == DeviceSwitchBusyReason.PAUSED ||
            it == DeviceSwitchBusyReason.STOP_RECORDING_CHECK ||
            it == DeviceSwitchBusyReason.RECORDING_AUTHORITY
    } -> R.string.device_switch_blocked_recording
    DeviceSwitchBusyReason.FILE_CHANNEL in this ->
        R.string.device_switch_blocked_file_transfer
    DeviceSwitchBusyReason.OTA in this -> R.string.device_switch_blocked_ota
    DeviceSwitchBusyReason.KEY_VERIFICATION in this ||
        DeviceSwitchBusyReason.BINDING in this -> R.string.device_switch_blocked_setup
    DeviceSwitchBusyReason.SWITCH_IN_PROGRESS in this ->
        R.string.device_switch_blocked_in_progress
    else -> R.string.device_switch_blocked_generic
}

@StringRes
fun Set<DeviceSwitchBusyReason>.additionMessageRes(): Int = when {
    // UNKNOWN is checked first, so it overrides every other reason for additions.
    DeviceSwitchBusyReason.UNKNOWN in this -> R.string.device_addition_source_changed
    DeviceSwitchBusyReason.RECORDING_AUTHORITY in this ->
        R.string.device_addition_recording_status
    DeviceSwitchBusyReason.FILE_CHANNEL in this ->
        R.string.device_addition_transfer_exit_failed
    else -> userMessageRes()
}
