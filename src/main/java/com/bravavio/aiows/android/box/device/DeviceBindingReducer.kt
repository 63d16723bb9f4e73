/*
 * Pure transition functions for a device binding record: each takes the current DeviceBindingState
 * and an event, and returns a new state via copy without changing the input. A bind request picks
 * a starting phase from the strategy, and device and server confirmations then walk it through the
 * pending phases to BOUND. Unbind requests move BOUND through the unbind pending phases.
 * desiredState records where the user wants to end up, so a request that arrives mid-flight only
 * flips that flag, and later results read it. BLOCKED takes errors and key rejections, and the two
 * confirmation functions throw unless the record is in the phase they expect.
 */
package com.bravavio.aiows.android.box.device

object DeviceBindingReducer {
    /**
     * Builds a new record only when there is none or it is BLOCKED. For any pending phase it only
     * sets desiredState to BOUND and stamps updatedAt, so a bind during an unbind reverses the
     * intent without changing phase. BOUND returns current unchanged, keeping its operation id.
     */
    fun requestBind(
        current: DeviceBindingState?,
        userId: String,
        mac: String,
        name: String,
        operationId: String,
        now: Long,
        deviceType: DeviceType = DeviceType.HERA_CLIP,
        bindingStrategy: DeviceBindingStrategy = DeviceBindingStrategy.DEVICE_THEN_SERVER,
        issuedKeyFingerprint: String? = null,
    ): DeviceBindingState {
        return when (current?.phase) {
            null, DeviceBindingPhase.BLOCKED -> {
                // A rejected device key keeps the blocked state until it is cleared elsewhere.
                if (current != null && current.isKeyRejected) {
                    return current
                }
                // Starts unverified (false) only when a HERA clip is paired with an issued key.
                val deviceFirstKeyVerified =
                    false.takeIf { deviceType == DeviceType.HERA_CLIP && issuedKeyFingerprint != null }
                // A BLOCKED record is replaced outright, so any field not passed here takes the
                // constructor default rather than the old value. For example, DEVICE_THEN_SERVER
                // starts in BIND_PENDING_DEVICE.
                DeviceBindingState(
                    userId = userId,
                    deviceMac = DeviceBindingState.normalizeMac(mac),
                    deviceName = name,
                    deviceType = deviceType,
                    bindingStrategy = bindingStrategy,
                    phase = if (bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER) {
                        DeviceBindingPhase.BIND_PENDING_DEVICE
                    } else {
                        DeviceBindingPhase.BIND_PENDING_SERVER
                    },
                    desiredState = DeviceBindingDesiredState.BOUND,
                    bindOperationId = operationId,
                    updatedAt = now,
                    issuedKeyFingerprint = issuedKeyFingerprint,
                    cardKeySubmissionPrepared = deviceFirstKeyVerified,
                )
            }
            DeviceBindingPhase.BIND_PENDING_DEVICE,
            DeviceBindingPhase.BIND_PENDING_SERVER,
            -> current.copy(
                desiredState = DeviceBindingDesiredState.BOUND,
                updatedAt = now,
            )
            DeviceBindingPhase.BOUND -> current
            DeviceBindingPhase.UNBIND_PENDING_DEVICE,
            DeviceBindingPhase.UNBIND_PENDING_SERVER,
            -> current.copy(
                desiredState = DeviceBindingDesiredState.BOUND,
                updatedAt = now,
            )
        }
    }

    /**
     * Moves to BLOCKED from any phase, but DEVICE_KEY_REJECTED is sticky: once it is set, a later
     * code passed here does not overwrite it.
     */
    fun blocked(current: DeviceBindingState, code: String, now: Long): DeviceBindingState {
        return current.copy(
            phase = DeviceBindingPhase.BLOCKED,
            lastErrorCode = if (current.lastErrorCode == "DEVICE_KEY_REJECTED") "DEVICE_KEY_REJECTED" else code,
            updatedAt = now,
        )
    }

    /**
     * Returns null when the rejection is ignored. That happens when any identity field differs
     * from the attempt, when the phase is neither BIND_PENDING_DEVICE nor BOUND, or when a
     * device-first BIND_PENDING_DEVICE attempt is not the serverKnownBound case.
     */
    fun deviceKeyRejected(
        current: DeviceBindingState,
        attempt: DeviceBindingKeyAttempt,
        now: Long,
    ): DeviceBindingState? {
        // Both sides are normalized so that MAC formatting differences do not split one device
        // into two; a null stays null and matches only null.
        val currentServerMac = current.serverDeviceMac?.let { DeviceBindingState.normalizeMac(it) }
        val attemptServerMac = attempt.serverDeviceMac?.let { DeviceBindingState.normalizeMac(it) }
        // The rejection only applies when it belongs to the attempt currently tracked.
        val sameDevice = current.phase == attempt.phase &&
            attempt.phase in setOf(DeviceBindingPhase.BIND_PENDING_DEVICE, DeviceBindingPhase.BOUND) &&
            current.deviceType == attempt.deviceType &&
            current.bindingStrategy == attempt.bindingStrategy &&
            current.serverEnvironment == attempt.serverEnvironment &&
            currentServerMac == attemptServerMac &&
            current.issuedKeyFingerprint == attempt.issuedKeyFingerprint &&
            current.userId == attempt.userId &&
            DeviceBindingState.normalizeMac(current.deviceMac) == DeviceBindingState.normalizeMac(attempt.deviceMac) &&
            current.bindOperationId == attempt.operationId &&
            current.deviceId == attempt.deviceId
        if (!sameDevice) return null
        // This is a device-first bind that still wants BOUND in a known server environment but has
        // no deviceId yet. Here the rejection blocks while keeping desiredState BOUND.
        val serverKnownBound = attempt.phase == DeviceBindingPhase.BIND_PENDING_DEVICE &&
            current.supportsDeviceFirstKeyCheck &&
            current.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER &&
            current.deviceId == null &&
            current.desiredState == DeviceBindingDesiredState.BOUND &&
            !current.serverEnvironment.isNullOrBlank()
        // A server-first attempt with a positive deviceId, an operation id and the same key
        // fingerprint goes to UNBIND_PENDING_SERVER instead of BLOCKED. For example, deviceId 0
        // fails the > 0 check, so the state falls through to BLOCKED.
        val serverFirstRetryPending = current.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE &&
            attempt.phase == DeviceBindingPhase.BIND_PENDING_DEVICE &&
            attempt.deviceId?.takeIf { it > 0 } != null &&
            !attempt.operationId.isNullOrBlank() &&
            current.issuedKeyFingerprint == attempt.keyFingerprint
        // In BIND_PENDING_DEVICE, only server-first binds or the serverKnownBound case pass this
        // check; a BOUND attempt always continues.
        if (
            attempt.phase == DeviceBindingPhase.BIND_PENDING_DEVICE &&
            current.bindingStrategy != DeviceBindingStrategy.SERVER_THEN_DEVICE &&
            !serverKnownBound
        ) {
            return null
        }
        return current.copy(
            phase = if (serverFirstRetryPending) {
                DeviceBindingPhase.UNBIND_PENDING_SERVER
            } else {
                DeviceBindingPhase.BLOCKED
            },
            desiredState = if (serverKnownBound) {
                DeviceBindingDesiredState.BOUND
            } else {
                DeviceBindingDesiredState.UNBOUND
            },
            lastErrorCode = "DEVICE_KEY_REJECTED",
            updatedAt = now,
        )
    }

    /**
     * Applies the server's bind result with no phase check. alreadyUnbound overrides everything
     * else. Otherwise it stores deviceId, clears lastErrorCode and routes by desiredState and
     * strategy, and an unbind requested meanwhile goes to UNBIND_PENDING_DEVICE.
     */
    fun bindSucceeded(
        current: DeviceBindingState,
        deviceId: Int,
        alreadyUnbound: Boolean,
        now: Long,
    ): DeviceBindingState {
        return when {
            alreadyUnbound -> current.copy(
                phase = DeviceBindingPhase.BLOCKED,
                lastErrorCode = "BIND_ALREADY_UNBOUND",
                updatedAt = now,
            )
            // This branch must stay ahead of the next one, which would otherwise mark a
            // server-first bind BOUND before the device has confirmed.
            current.desiredState == DeviceBindingDesiredState.BOUND &&
                current.bindingStrategy == DeviceBindingStrategy.SERVER_THEN_DEVICE -> current.copy(
                phase = DeviceBindingPhase.BIND_PENDING_DEVICE,
                deviceId = deviceId,
                lastErrorCode = null,
                updatedAt = now,
            )
            current.desiredState == DeviceBindingDesiredState.BOUND -> current.copy(
                phase = DeviceBindingPhase.BOUND,
                deviceId = deviceId,
                lastErrorCode = null,
                updatedAt = now,
            )
            else -> current.copy(
                phase = DeviceBindingPhase.UNBIND_PENDING_DEVICE,
                deviceId = deviceId,
                lastErrorCode = null,
                updatedAt = now,
            )
        }
    }

    /**
     * Throws IllegalArgumentException unless the phase is BIND_PENDING_DEVICE. Device-first moves
     * on to the server step, and server-first is finished. desiredState is not consulted here, so
     * a pending UNBOUND intent stays only in that flag.
     */
    fun deviceBindConfirmed(current: DeviceBindingState, now: Long): DeviceBindingState {
        require(current.phase == DeviceBindingPhase.BIND_PENDING_DEVICE)
        return current.copy(
            phase = if (current.bindingStrategy == DeviceBindingStrategy.DEVICE_THEN_SERVER) {
                DeviceBindingPhase.BIND_PENDING_SERVER
            } else {
                DeviceBindingPhase.BOUND
            },
            updatedAt = now,
        )
    }

    /**
     * Only BOUND changes phase. The pending phases only flip desiredState to UNBOUND for later
     * results to act on, and BLOCKED returns current untouched.
     */
    fun requestUnbind(current: DeviceBindingState, now: Long): DeviceBindingState {
        return when (current.phase) {
            DeviceBindingPhase.BIND_PENDING_DEVICE,
            DeviceBindingPhase.BIND_PENDING_SERVER,
            -> current.copy(
                desiredState = DeviceBindingDesiredState.UNBOUND,
                updatedAt = now,
            )
            DeviceBindingPhase.BOUND -> current.copy(
                phase = DeviceBindingPhase.UNBIND_PENDING_DEVICE,
                desiredState = DeviceBindingDesiredState.UNBOUND,
                updatedAt = now,
            )
            DeviceBindingPhase.UNBIND_PENDING_DEVICE,
            DeviceBindingPhase.UNBIND_PENDING_SERVER,
            -> current.copy(
                desiredState = DeviceBindingDesiredState.UNBOUND,
                updatedAt = now,
            )
            DeviceBindingPhase.BLOCKED -> current
        }
    }

    /**
     * Throws IllegalArgumentException unless the phase is UNBIND_PENDING_DEVICE, then hands off to
     * the server step and leaves desiredState as it is.
     */
    fun deviceUnbindConfirmed(current: DeviceBindingState, now: Long): DeviceBindingState {
        require(current.phase == DeviceBindingPhase.UNBIND_PENDING_DEVICE)
        return current.copy(
            phase = DeviceBindingPhase.UNBIND_PENDING_SERVER,
            updatedAt = now,
        )
    }
}
