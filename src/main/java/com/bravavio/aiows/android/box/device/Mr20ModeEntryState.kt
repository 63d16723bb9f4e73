/*
 * Reduces connection state, a reading flag, the last known mode and an optional VAD timeout to one
 * mode-entry state. A non-connected state decides first. Once connected, an active read outranks a
 * known mode, and a missing mode gives Unconfirmed.
 */
package com.bravavio.aiows.android.box.device

sealed interface Mr20ModeEntryState {
    data object Disconnected : Mr20ModeEntryState
    data object Connecting : Mr20ModeEntryState
    data object Reading : Mr20ModeEntryState
    data object Unconfirmed : Mr20ModeEntryState

    data class Confirmed(
        val mode: Mr20DeviceRecordingMode,
        val vadTimeoutSeconds: Int?
    ) : Mr20ModeEntryState

    companion object {
        fun of(
            connection: ConnectionState,
            reading: Boolean,
            mode: Mr20DeviceRecordingMode?,
            vadTimeoutSeconds: Int?
        ): Mr20ModeEntryState = when (connection) {
            ConnectionState.DISCONNECTED -> Disconnected

            ConnectionState.CONNECTING,
            ConnectionState.RECONNECTING,
            ConnectionState.KEY_VERIFYING -> Connecting

            ConnectionState.CONNECTED -> when {
                reading -> Reading
                // The timeout is passed through unchecked and may be null even when a mode is
                // known.
                mode != null -> Confirmed(mode, vadTimeoutSeconds)
                else -> Unconfirmed
            }
        }
    }
}
