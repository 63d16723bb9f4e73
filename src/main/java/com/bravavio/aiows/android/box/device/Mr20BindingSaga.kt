/*
 * A pure reducer for the binding and unbinding lifecycle, mapping the current state and one event
 * to the next state. Each stage reacts only to its own events and returns the state unchanged for
 * any other, so stale or out-of-order events have no effect.
 */
package com.bravavio.aiows.android.box.device

object Mr20BindingSaga {

    fun reduce(
        state: Mr20BindingSagaState,
        event: Mr20BindingEvent,
    ): Mr20BindingSagaState {
        return when (state.stage) {
            Mr20BindingStage.GATT_CONNECTING -> when (event) {
                Mr20BindingEvent.GattReady -> state.copy(
                    stage = Mr20BindingStage.SERVER_BINDING,
                )

                else -> state
            }

            // serverDeviceId is set only here, on a successful bind, and is carried unchanged
            // through every later stage, including UNBOUND.
            Mr20BindingStage.SERVER_BINDING -> when (event) {
                is Mr20BindingEvent.ServerBindSucceeded -> state.copy(
                    stage = Mr20BindingStage.KEY_VERIFYING,
                    serverDeviceId = event.deviceId,
                    lastError = null,
                )

                is Mr20BindingEvent.ServerBindFailed -> if (event.retryable) {
                    // The stage stays SERVER_BINDING, so a later ServerBindSucceeded still
                    // advances, and that success clears this error.
                    state.copy(lastError = "SERVER_BIND_RETRYABLE")
                } else {
                    state.copy(stage = Mr20BindingStage.BLOCKED, lastError = "SERVER_BIND_REJECTED")
                }

                else -> state
            }

            Mr20BindingStage.KEY_VERIFYING -> when (event) {
                Mr20BindingEvent.KeyAccepted -> state.copy(
                    stage = Mr20BindingStage.WIFI_CREDENTIAL_SYNCING,
                    lastError = null,
                )

                Mr20BindingEvent.KeyRejected -> state.copy(
                    stage = Mr20BindingStage.BLOCKED,
                    lastError = "KEY_REJECTED",
                )

                else -> state
            }

            Mr20BindingStage.WIFI_CREDENTIAL_SYNCING -> when (event) {
                Mr20BindingEvent.WifiCredentialsSynchronized -> state.copy(
                    stage = Mr20BindingStage.READY,
                    lastError = null,
                )

                else -> state
            }

            Mr20BindingStage.READY -> when (event) {
                // Unbinding can start only from READY; a RequestUnbind sent in any earlier stage
                // is dropped, not queued.
                Mr20BindingEvent.RequestUnbind -> state.copy(
                    stage = Mr20BindingStage.RESETTING_KEY,
                )

                else -> state
            }

            Mr20BindingStage.RESETTING_KEY -> when (event) {
                Mr20BindingEvent.DeviceResetAuthoritativelyConfirmed -> state.copy(
                    stage = Mr20BindingStage.SERVER_UNBINDING,
                    lastError = null,
                )

                // A disconnect without proof of reset does not advance; the stage stays
                // RESETTING_KEY until DeviceResetAuthoritativelyConfirmed arrives.
                Mr20BindingEvent.DeviceDisconnectedWithoutResetEvidence -> state.copy(
                    lastError = "RESET_NOT_CONFIRMED",
                )

                else -> state
            }

            Mr20BindingStage.SERVER_UNBINDING -> when (event) {
                Mr20BindingEvent.ServerUnbindSucceeded -> state.copy(
                    stage = Mr20BindingStage.UNBOUND,
                    lastError = null,
                )

                // A failure only records the error; the stage stays SERVER_UNBINDING, so a later
                // ServerUnbindSucceeded can still finish.
                Mr20BindingEvent.ServerUnbindFailed -> state.copy(
                    lastError = "SERVER_UNBIND_RETRYABLE",
                )

                else -> state
            }

            // These are terminal stages: every event returns the same state, so BLOCKED keeps its
            // lastError and nothing restarts the saga from here.
            Mr20BindingStage.UNBOUND,
            Mr20BindingStage.BLOCKED -> state
        }
    }
}
