/*
 * Decides whether a device switch may proceed and maps the switch state onto what the header
 * shows. evaluate turns a busy snapshot into Allowed or a Blocked set of reasons, and
 * evaluateOfflineSelection delegates to it. prepareExplicitSwitch takes its decision as a lambda
 * and may call retireImport on the device being left. It checks isCurrent before and after that
 * suspend point.
 */
package com.bravavio.aiows.android.box.device

/** Shared switch admission and cross-state presentation rules. */
object DeviceSwitchPolicy {

    /**
     * The decision lambda runs at most twice: once before retireImport and once after it succeeds.
     */
    internal suspend fun prepareExplicitSwitch(
        source: DeviceRef?,
        target: DeviceRef,
        isCurrent: () -> Boolean,
        decision: () -> DeviceSwitchDecision,
        importSource: DeviceRef? = null,
        retireImport: suspend (DeviceRef) -> Boolean
    ): DeviceSwitchDecision {
        // A request that is no longer current is blocked with UNKNOWN without consulting decision.
        fun stale() = DeviceSwitchDecision.Blocked(
            setOf(DeviceSwitchBusyReason.UNKNOWN)
        )

        if (!isCurrent()) return stale()
        // importSource takes priority over source; with neither, nothing needs retiring.
        val retiredDevice = importSource ?: source ?: return decision()
        // The same normalizedMac means the device being left is the target, so no import is
        // retired.
        if (retiredDevice.normalizedMac == target.normalizedMac) return decision()

        // An Allowed result, or one blocked only by FILE_CHANNEL, goes on to retirement.
        val initial = decision()
        // Any block other than the file channel is returned as is.
        if (initial is DeviceSwitchDecision.Blocked &&
            initial.reasons.any { it != DeviceSwitchBusyReason.FILE_CHANNEL }
        ) {
            return initial
        }
        if (!retireImport(retiredDevice)) {
            return DeviceSwitchDecision.Blocked(
                setOf(DeviceSwitchBusyReason.FILE_CHANNEL)
            )
        }

        // retireImport suspends, so currency is rechecked and the decision is taken again from
        // fresh state instead of reusing initial.
        if (!isCurrent()) return stale()
        return decision()
    }

    /** Only idle shows the current connection state; a running switch overrides it. */
    fun headerConnectionState(
        state: DeviceSwitchState,
        current: ConnectionState
    ): ConnectionState = when (state) {
        DeviceSwitchState.Idle -> current
        is DeviceSwitchState.Disconnecting,
        is DeviceSwitchState.Connecting -> ConnectionState.CONNECTING
        is DeviceSwitchState.Restoring -> ConnectionState.RECONNECTING
    }

    /**
     * During Restoring the header names the original device, not the failed target.
     */
    fun headerSwitchTarget(state: DeviceSwitchState): DeviceRef? = when (state) {
        DeviceSwitchState.Idle -> null
        is DeviceSwitchState.Disconnecting -> state.to
        is DeviceSwitchState.Connecting -> state.to
        is DeviceSwitchState.Restoring -> state.original
    }

    /**
     * During a disconnect or connect, the device being left is the original; Idle and Restoring
     * use the caller's fallback.
     */
    fun originalForFailure(
        state: DeviceSwitchState,
        fallback: DeviceRef?
    ): DeviceRef? = when (state) {
        is DeviceSwitchState.Connecting -> state.from
        is DeviceSwitchState.Disconnecting -> state.from
        else -> fallback
    }

    /**
     * Only these three pending bind or unbind phases block switching.
     */
    fun bindingBlocksSwitch(phase: DeviceBindingPhase): Boolean = when (phase) {
        DeviceBindingPhase.BIND_PENDING_DEVICE,
        DeviceBindingPhase.BIND_PENDING_SERVER,
        DeviceBindingPhase.UNBIND_PENDING_DEVICE -> true
        else -> false
    }

    /**
     * While restoring after a failed switch to [failedTarget], the pending
     * recording authority is exempted and the switch does not count as in
     * progress; every other busy reason still applies.
     */
    fun evaluateOfflineSelection(
        snapshot: BackgroundConnectionPolicy.BusySnapshot?,
        state: DeviceSwitchState,
        failedTarget: DeviceRef,
        allowIndependentRecording: Boolean = false
    ): DeviceSwitchDecision {
        // Restoring for a different failed target still counts as a switch in progress.
        val recoveryOwnsTarget = state is DeviceSwitchState.Restoring &&
            state.failedTarget == failedTarget
        return evaluate(
            snapshot = if (recoveryOwnsTarget) {
                // A null snapshot stays null, so evaluate still reports UNKNOWN.
                snapshot?.copy(
                    recordingAuthorityPending = false
                )
            } else {
                snapshot
            },
            switchInProgress = state != DeviceSwitchState.Idle && !recoveryOwnsTarget,
            allowIndependentRecording = allowIndependentRecording
        )
    }

    fun evaluate(
        snapshot: BackgroundConnectionPolicy.BusySnapshot?,
        switchInProgress: Boolean,
        allowIndependentRecording: Boolean = false
    ): DeviceSwitchDecision {
        // A running switch is reported alone, ahead of any snapshot reason.
        if (switchInProgress) {
            return DeviceSwitchDecision.Blocked(
                setOf(DeviceSwitchBusyReason.SWITCH_IN_PROGRESS)
            )
        }
        // Missing busy data blocks the switch rather than allowing it.
        if (snapshot == null) {
            return DeviceSwitchDecision.Blocked(setOf(DeviceSwitchBusyReason.UNKNOWN))
        }

        val reasons = buildSet {
            // allowIndependentRecording waives only recording, paused and authority-pending. For
            // example, recording plus fileChannelBusy with the flag set yields
            // Blocked({FILE_CHANNEL}).
            if (!allowIndependentRecording && snapshot.recording) {
                add(DeviceSwitchBusyReason.RECORDING)
            }
            if (!allowIndependentRecording && snapshot.paused) {
                add(DeviceSwitchBusyReason.PAUSED)
            }
            if (snapshot.recordingCommandPending) {
                add(DeviceSwitchBusyReason.RECORDING_COMMAND)
            }
            if (snapshot.stopRecordingCheckPending) {
                add(DeviceSwitchBusyReason.STOP_RECORDING_CHECK)
            }
            if (!allowIndependentRecording && snapshot.recordingAuthorityPending) {
                add(DeviceSwitchBusyReason.RECORDING_AUTHORITY)
            }
            if (snapshot.fileChannelBusy) {
                add(DeviceSwitchBusyReason.FILE_CHANNEL)
            }
            if (snapshot.otaInProgress) {
                add(DeviceSwitchBusyReason.OTA)
            }
            if (snapshot.keyVerifying) {
                add(DeviceSwitchBusyReason.KEY_VERIFICATION)
            }
            if (snapshot.bindingInFlight) {
                add(DeviceSwitchBusyReason.BINDING)
            }
        }

        return if (reasons.isEmpty()) {
            DeviceSwitchDecision.Allowed
        } else {
            DeviceSwitchDecision.Blocked(reasons)
        }
    }
}
