/*
 * Three named outcomes, internal to the module, with no attached behavior.
 */
package com.bravavio.aiows.android.box.device

internal enum class DeviceBindingCompletionDestination {
    RECORDING_RETENTION,
    HOME,
    BLOCKED,
}
