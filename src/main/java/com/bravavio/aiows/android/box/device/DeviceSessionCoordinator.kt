/*
 * Tracks a device switch through three session slots: productActive is the device the product
 * treats as current, transport is the session whose connection is live, and pending is a switch
 * awaiting confirmation. beginSwitch tears down the link and connects the target, then markReady
 * promotes that session or markFailed drops it. retryPendingTransport swaps a new transport epoch
 * into a running switch. restoreActive and markActiveTransportReady reconnect the current device
 * outside a switch. Every slot change, including connect and teardown calls, runs under the
 * instance lock.
 */
package com.bravavio.aiows.android.box.device

internal class DeviceSessionCoordinator(private val sessionTransport: DeviceSessionTransport) {
    /**
     * Only markReady, markActiveTransportReady and hydrateActive set this non-null.
     */
    private var productActive: DeviceSession? = null
    private var transport: DeviceSession? = null
    /**
     * Non-null only while a switch awaits markReady or markFailed; while it is set, beginSwitch
     * and restoreActive refuse to start.
     */
    private var pending: DeviceSession? = null

    @Synchronized
    fun beginSwitch(
        target: DeviceRef,
        accountEpoch: Long,
        busyReasons: Set<DeviceSwitchBusyReason>,
    ): DeviceSwitchResult {
        // A second caller gets SwitchInProgress, even for the same target.
        if (pending != null) {
            return DeviceSwitchResult.SwitchInProgress
        }
        // Counts as active only when the transport slot holds that exact session, so a reconnected
        // but unconfirmed transport with another epoch falls through to a fresh switch.
        val currentActive = productActive
            ?.takeIf { it.ref == target && transport == it }
        if (currentActive != null) {
            return DeviceSwitchResult.AlreadyActive(currentActive)
        }
        // Busy reasons are checked after the already-active case, so a request that changes
        // nothing still succeeds while busy.
        if (busyReasons.isNotEmpty()) {
            return DeviceSwitchResult.Blocked(busyReasons)
        }

        // Teardown runs before connect, so the old link is gone even if connect throws; the catch
        // then leaves transport and pending empty while productActive keeps the previous device.
        sessionTransport.teardown()
        return try {
            val session = DeviceSession(
                ref = target,
                transportEpoch = sessionTransport.connect(target),
                accountEpoch = accountEpoch,
            )
            transport = session
            pending = session
            DeviceSwitchResult.Started(session)
        } catch (exception: Throwable) {
            pending = null
            transport = null
            throw exception
        }
    }

    /**
     * With no switch pending, any session may become the transport; during a switch, only the
     * pending one may.
     */
    fun trackTransport(session: DeviceSession): Boolean {
        synchronized(this) {
            val currentPending = pending
            if (currentPending != null && currentPending != session) {
                return false
            }
            transport = session
            return true
        }
    }

    fun retryPendingTransport(previous: DeviceSession, transportEpoch: Long): Boolean {
        synchronized(this) {
            // Example: previous epoch 4 with new epoch 4 returns false; new epoch 5 puts an
            // epoch-5 copy in both slots, so the old session no longer passes readyMatches.
            if (!readyMatches(previous) || previous.transportEpoch == transportEpoch) {
                return false
            }

            val retrySession = previous.copy(transportEpoch = transportEpoch)
            transport = retrySession
            pending = retrySession
            return true
        }
    }

    @Synchronized
    fun readyMatches(session: DeviceSession): Boolean = pending == session && transport == session

    fun markReady(session: DeviceSession): Boolean {
        synchronized(this) {
            if (!readyMatches(session)) {
                return false
            }
            productActive = session
            pending = null
            return true
        }
    }

    fun markFailed(session: DeviceSession): Boolean {
        synchronized(this) {
            // productActive is left alone, so the prior device stays current after a failed
            // switch.
            if (pending != session || transport != session) {
                return false
            }
            pending = null
            transport = null
            return true
        }
    }

    @Synchronized
    fun restoreActive(
        original: DeviceRef,
        accountEpoch: Long,
    ): DeviceSession {
        // Only the device already in productActive for the same account epoch may be reconnected;
        // otherwise check throws IllegalStateException.
        check(pending == null) { "cannot restore while a switch is pending" }
        check(
            productActive?.ref == original && productActive?.accountEpoch == accountEpoch,
        ) { "restore target is not the current product device" }
        sessionTransport.teardown()
        return try {
            // The new session fills only the transport slot; productActive keeps its old epoch
            // until this returned session is passed to markActiveTransportReady.
            DeviceSession(
                ref = original,
                transportEpoch = sessionTransport.connect(original),
                accountEpoch = accountEpoch,
            ).also { session -> transport = session }
        } catch (exception: Throwable) {
            transport = null
            throw exception
        }
    }

    fun markActiveTransportReady(session: DeviceSession): Boolean {
        synchronized(this) {
            // Epochs may differ here; only the device ref must match, and no switch may be
            // pending.
            val currentActive = productActive ?: return false
            if (
                pending != null ||
                transport != session ||
                currentActive.ref != session.ref
            ) {
                return false
            }
            productActive = session
            return true
        }
    }

    @Synchronized
    fun hydrateActive(
        ref: DeviceRef?,
        accountEpoch: Long,
    ) {
        // Seeds productActive without connecting; a null ref clears it. transport is unchanged, so
        // accepts keeps rejecting events until a transport session is set.
        productActive = ref?.let {
            DeviceSession(
                ref = it,
                transportEpoch = sessionTransport.currentSessionEpoch(),
                accountEpoch = accountEpoch,
            )
        }
    }

    @Synchronized
    fun accepts(
        ref: DeviceRef,
        transportEpoch: Long,
        accountEpoch: Long,
    ): Boolean {
        // Events are matched only against the transport slot, on ref and both epochs.
        val currentTransport = transport
        return currentTransport != null &&
            currentTransport.ref == ref &&
            currentTransport.transportEpoch == transportEpoch &&
            currentTransport.accountEpoch == accountEpoch
    }

    @Synchronized
    fun invalidateForAccountEpoch(accountEpoch: Long) {
        // If any slot belongs to another account epoch, the link and all three slots are dropped;
        // if all slots match or are empty, nothing happens.
        val needsInvalidation =
            listOfNotNull(productActive, transport, pending).any {
                it.accountEpoch != accountEpoch
            }
        if (!needsInvalidation) {
            return
        }
        sessionTransport.teardown()
        productActive = null
        transport = null
        pending = null
    }

    @Synchronized
    fun activeSession(): DeviceSession? = productActive

    @Synchronized
    fun transportSession(): DeviceSession? = transport

    @Synchronized
    fun pendingSession(): DeviceSession? = pending

    @Synchronized
    fun isSwitchInProgress(): Boolean = pending != null

    /**
     * Unlike clear, this keeps productActive, so restoreActive can later reconnect it.
     */
    @Synchronized
    fun retireTransport() {
        sessionTransport.teardown()
        transport = null
        pending = null
    }

    @Synchronized
    fun clear() {
        sessionTransport.teardown()
        productActive = null
        transport = null
        pending = null
    }
}
