/*
 * Collapses three booleans into one manual firmware check state.
 */
package com.bravavio.aiows.android.box.device

internal enum class FirmwareManualCheckState {
    READY,
    DISCONNECTED,
    CHECKING,
    UPGRADING;

    companion object {
        /**
         * Upgrading outranks everything, then disconnection, then checking, so connected=false
         * with checking=true gives DISCONNECTED.
         */
        fun resolve(
            connected: Boolean,
            checking: Boolean,
            upgrading: Boolean,
        ): FirmwareManualCheckState = when {
            upgrading -> UPGRADING
            !connected -> DISCONNECTED
            checking -> CHECKING
            else -> READY
        }
    }
}
