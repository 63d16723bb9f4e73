package com.bravavio.aiows.android.box.filesync

/**
 * How a device import engine answered a start: accepted, disabled for this device, or rejected
 * with a reason (and, for blocks the home screen explains, the automatic start failure).
 */
sealed class DeviceImportStartResult {
    data object Accepted : DeviceImportStartResult()

    data class Disabled(val reason: String) : DeviceImportStartResult()

    data class Rejected(
        val reason: String,
        val automaticFailure: AutomaticImportStartFailure? = null,
    ) : DeviceImportStartResult()
}
