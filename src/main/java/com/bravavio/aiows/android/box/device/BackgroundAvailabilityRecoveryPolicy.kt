package com.bravavio.aiows.android.box.device

/**
 * Rules for recovering the selected device's connection while the app is in the background.
 */
object BackgroundAvailabilityRecoveryPolicy {
    /** True when the candidate is the selected device in an active session. */
    fun ownsSelectedTarget(
        selected: DeviceRef?,
        candidate: DeviceRef,
        purpose: DeviceSessionPurpose,
    ): Boolean = purpose == DeviceSessionPurpose.ACTIVE && selected == candidate

    /**
     * This only returns true for an auto-reconnect that has not settled, is not verifying and has
     * no physical link, in one of the three non-connected states.
     */
    fun mayTakeOverUnsettledAttempt(
        state: ConnectionState,
        autoReconnecting: Boolean,
        verificationPending: Boolean,
        physicalConnected: Boolean,
    ): Boolean = autoReconnecting &&
        !verificationPending &&
        !physicalConnected &&
        state in setOf(
            ConnectionState.CONNECTING,
            ConnectionState.DISCONNECTED,
            ConnectionState.RECONNECTING,
        )

    /**
     * Waiting is allowed only in the background, with no attempt made, no user disconnect, no active
     * connection or busy operation, a current owner binding and Bluetooth enabled.
     */
    fun mayWait(
        appInForeground: Boolean,
        attempted: Boolean,
        userDisconnected: Boolean,
        connectionActive: Boolean,
        operationBusy: Boolean,
        ownerBindingCurrent: Boolean,
        bluetoothEnabled: Boolean,
    ): Boolean = !appInForeground &&
        !attempted &&
        !userDisconnected &&
        !connectionActive &&
        !operationBusy &&
        ownerBindingCurrent &&
        bluetoothEnabled
}
