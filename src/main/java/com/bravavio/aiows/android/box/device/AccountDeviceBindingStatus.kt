/*
 * Account binding status; the resolver yields UNKNOWN when the server's answer is null.
 */
package com.bravavio.aiows.android.box.device

enum class AccountDeviceBindingStatus {
    UNKNOWN,
    UNBOUND,
    BOUND,
}
