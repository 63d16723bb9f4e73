/*
 * How much of a directory group is selected, as computed by DeviceFileGroupSelectionPolicy.state.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceFileGroupSelectionState {
    NONE,
    PARTIAL,
    ALL,
}
