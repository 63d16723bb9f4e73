/*
 * Two-value enum naming whether a binding should end bound or unbound.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceBindingDesiredState {
    BOUND,
    UNBOUND,
}
