/*
 * Group-wide selection commands that DeviceFileGroupSelectionPolicy.apply turns into a new
 * selected set.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceFileGroupSelectionAction {
    TOGGLE,
    INVERT,
    CLEAR,
}
