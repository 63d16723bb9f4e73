/*
 * Possible outcomes of a reconnect request, including why one could not start.
 */
package com.bravavio.aiows.android.box.device

enum class ReconnectRequestResult {
    STARTED, NO_PAIRED_DEVICE, ALREADY_ACTIVE, BLUETOOTH_OFF, PERMISSION_MISSING
}
