/*
 * Tells whether a device is bound, and if so to whom.
 */
package com.bravavio.aiows.android.box.device.model

enum class BindState {
    UNKNOWN,
    UNBOUND,
    BOUND_SELF,
    BOUND_OTHER
}
