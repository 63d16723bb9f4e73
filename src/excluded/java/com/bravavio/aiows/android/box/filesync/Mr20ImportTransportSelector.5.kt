package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Routes pause and cancel requests to whichever transport (Wi-Fi or BLE) currently carries the task.
internal class Mr20ImportTransportSelector(
    private val wifi: Mr20ControllableImportTransport,
    private val ble: Mr20ControllableImportTransport,
) : Mr20ControllableImportTransport {

    /**
     * activeLock is only held for short non-suspending sections, sometimes inside transitionMutex.
     */
    private val activeLock = Any()
    private var activeStart: ActiveStart? = null
    private val transitionMutex = Mutex()

    override suspend fun pauseImport(
        identity: ImportTaskIdentity,
        markPaused: suspend () -> Boolean,
    ): Mr20CancelResult? = pauseTask(identity) { _ -> markPaused() }

    suspend fun pauseTask(
        identity: ImportTaskIdentity,
        markPaused: suspend (ImportTaskIdentity) -> Boolean,
    ): Mr20CancelResult? {
        // Flags are set before waiting on transitionMutex, so a transition already holding the
        // mutex can see the pause at once.
        synchronized(activeLock) {
            activeStart
                ?.takeIf { active -> active.request.identity.sameTask(identity) }
                ?.apply {
                    pauseIntent = true
                    userSelectedWifiPending = false
                    explicitWifiReturnToken = null
                }
        }
        val (active, target) = transitionMutex.withLock {
            val snapshot = synchronized(activeLock) {
                activeStart?.takeIf { active ->
                    active.request.identity.sameTask(identity) && !active.stopRequested
                }
            } ?: return@withLock null
            when {
                // Wi-Fi is checked first. The BLE branch leaves pauseRequested unset because
                // pauseBle refuses a candidate that already has it set.
                wifi.hasActiveTransfer(snapshot.request.identity) -> snapshot.also {
                    it.pauseRequested = true
                } to wifi
                ble.hasActiveTransfer(snapshot.request.identity) -> snapshot to ble
                else -> snapshot.also { it.pauseRequested = true } to null
            }
        } ?: return null
        val pauseIdentity = active.request.identity
        return when (target) {
            wifi -> wifi.pauseImport(pauseIdentity) { markPaused(pauseIdentity) }
            // With no transfer on either transport, the result depends only on markPaused. It is
            // null if marking fails.
            null -> Mr20CancelResult.NO_ACTIVE_TRANSFER.takeIf { markPaused(pauseIdentity) }
            else -> pauseBle(pauseIdentity) { markPaused(pauseIdentity) }
        }
    }

    override suspend fun pauseBle(
        identity: ImportTaskIdentity,
        markPaused: suspend () -> Boolean,
    ): Mr20CancelResult? {
        val active = transitionMutex.withLock {
            synchronized(activeLock) {
                val candidate = activeStart
                when {
                    candidate == null || !candidate.request.identity.sameAttempt(identity) -> null
                    // Pausing is skipped while a boost or another pause is pending, or when Wi-Fi
                    // holds the transfer.
                    candidate.boostRequested || candidate.pauseRequested ||
                        wifi.hasActiveTransfer(identity) -> null
                    !ble.hasActiveTransfer(identity) -> null
                    else -> candidate.apply {
                        pauseRequested = true
                        userSelectedWifiPending = false
                    }
                }
            }
        } ?: return null
        val result = ble.pauseBle(identity, markPaused)
        // A null result means BLE did not take the pause. Clearing the flag lets a later pause try
        // again.
        if (result == null) {
            synchronized(activeLock) { active.pauseRequested = false }
        }
        return result
    }

    override suspend fun cancel(identity: ImportTaskIdentity): Mr20CancelResult? {
        synchronized(activeLock) {
            activeStart?.takeIf { active -> active.request.identity.sameTask(identity) }?.apply {
                stopRequested = true
                userSelectedWifiPending = false
                explicitWifiReturnToken = null
            }
        }
        return transitionMutex.withLock {
            val active = synchronized(activeLock) {
                activeStart?.takeIf { candidate -> candidate.request.identity.sameTask(identity) }?.apply {
                    stopRequested = true
                    boostCancelled = true
                }
            }
            // With no matching start, the caller's identity is still used, so a transport transfer
            // for it can be cancelled.
            val cancelIdentity = active?.request?.identity ?: identity
            when {
                wifi.hasActiveTransfer(cancelIdentity) -> wifi.cancel(cancelIdentity)
                ble.hasActiveTransfer(cancelIdentity) -> ble.cancel(cancelIdentity)
                // A boost with no transfer yet is stopped through boostCancelled and reported as
                // confirmed.
                active?.boostRequested == true -> Mr20CancelResult.CONFIRMED
                else -> Mr20CancelResult.NO_ACTIVE_TRANSFER
            }
        }
    }

    /**
     * A pending boost or recovery counts as active even before either transport holds a transfer.
     */
    override fun hasActiveTransfer(identity: ImportTaskIdentity): Boolean = ble.hasActiveTransfer(identity) ||
        wifi.hasActiveTransfer(identity) ||
        synchronized(activeLock) {
            activeStart?.let { active ->
                (active.boostRequested || active.recoveryPending) &&
                    active.request.identity.sameAttempt(identity)
            } == true
        }

    override fun hasAnyActiveTransfer(): Boolean = ble.hasAnyActiveTransfer() ||
        wifi.hasAnyActiveTransfer() ||
        synchronized(activeLock) {
            activeStart?.let { active -> active.boostRequested || active.recoveryPending } == true
        }

    private fun boostWasCancelled(identity: ImportTaskIdentity): Boolean = synchronized(activeLock) {
        val active = activeStart
        // A missing or different attempt counts as cancelled.
        active == null ||
            !active.request.identity.sameAttempt(identity) ||
            active.boostCancelled ||
            active.stopRequested ||
            active.pauseRequested ||
            active.pauseIntent
    }

}
