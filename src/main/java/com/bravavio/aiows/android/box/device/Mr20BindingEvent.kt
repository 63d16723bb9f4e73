/*
 * Inputs to Mr20BindingSaga.reduce. Each event moves or annotates the state only in the stage that
 * handles it, and is ignored in every other stage.
 */
package com.bravavio.aiows.android.box.device

sealed class Mr20BindingEvent {
    data object GattReady : Mr20BindingEvent()
    data class ServerBindSucceeded(val deviceId: Int) : Mr20BindingEvent()
    /**
     * When retryable is true, the saga stays in SERVER_BINDING and records an error; when it is
     * false, the saga moves to BLOCKED.
     */
    data class ServerBindFailed(val retryable: Boolean) : Mr20BindingEvent()
    data object KeyAccepted : Mr20BindingEvent()
    data object KeyRejected : Mr20BindingEvent()
    data object WifiCredentialsSynchronized : Mr20BindingEvent()
    data object RequestUnbind : Mr20BindingEvent()
    data object DeviceResetAuthoritativelyConfirmed : Mr20BindingEvent()
    data object DeviceDisconnectedWithoutResetEvidence : Mr20BindingEvent()
    data object ServerUnbindSucceeded : Mr20BindingEvent()
    data object ServerUnbindFailed : Mr20BindingEvent()
}
