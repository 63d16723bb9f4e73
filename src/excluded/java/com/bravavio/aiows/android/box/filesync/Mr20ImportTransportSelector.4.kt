package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the Mr20ImportTransportSelector class. It covers the explicit Wi-Fi return
// bookkeeping and the Wi-Fi recovery path that restarts the transport. The listed members belong to other parts:
//   suspend fun start(request: DeviceFileImportRequest, sink: RecordingSink): DeviceImportStartResult
//   fun hasAnyActiveTransfer(): Boolean
//   private fun boostWasCancelled(identity: ImportTaskIdentity): Boolean
//   private data class ActiveStart
class Mr20ImportTransportSelector(
    private val ble: Mr20ControllableImportTransport,
    private val wifi: Mr20ControllableImportTransport,
    private val beginRecovery: suspend (Mr20WifiRecoveryExit) -> DeviceFileImportRequest? = {
        null
    },
    private val onBoostFailed: suspend (ImportTaskIdentity, String?) -> Unit = { _, _ -> },
    private val manualBoostAdmitted: (ImportTaskIdentity) -> Boolean = { false },
    private val onRecoveryAbandoned: (ImportTaskIdentity) -> Unit = {}
) : Mr20ControllableImportTransport {

    private var activeStart: ActiveStart? = null
    private val activeLock = Any()
    private val transitionMutex = Mutex()

    fun noteWifiRecoveryPending(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            activeStart?.takeIf { it.request.identity.sameAttempt(identity) }?.let {
                it.recoveryPending = true
                // A pending recovery voids any outstanding explicit Wi-Fi return, so a token
                // issued earlier no longer matches.
                it.explicitWifiReturnToken = null
            }
        }
    }

    // The token is compared by reference, so only the exact object stored for this attempt
    // matches. Any pending recovery, pause, stop or a refusal from manualBoostAdmitted makes it
    // fail.
    fun hasExplicitWifiReturn(identity: ImportTaskIdentity, token: Any): Boolean =
        synchronized(activeLock) {
            val active = activeStart
            active != null &&
                active.request.identity.sameAttempt(identity) &&
                active.explicitWifiReturnToken === token &&
                !active.stopRequested &&
                !active.pauseIntent &&
                !active.pauseRequested &&
                !active.recoveryPending &&
                manualBoostAdmitted(identity)
        }

    fun consumeExplicitWifiReturn(identity: ImportTaskIdentity, token: Any): Boolean =
        synchronized(activeLock) {
            if (hasExplicitWifiReturn(identity, token)) {
                // Cannot be null here: the check above ran under the same lock, and JVM monitors
                // are reentrant, so activeStart could not change in between.
                activeStart!!.explicitWifiReturnToken = null
                true
            } else {
                false
            }
        }

    fun retireExplicitWifiReturn(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            activeStart?.takeIf { it.request.identity.sameAttempt(identity) }
                ?.explicitWifiReturnToken = null
        }
    }

    fun ownedRecoveryRequest(identity: ImportTaskIdentity): DeviceFileImportRequest? =
        synchronized(activeLock) {
            activeStart?.takeIf {
                it.request.identity.sameAttempt(identity) &&
                    it.recoveryPending &&
                    !it.stopRequested &&
                    !it.pauseIntent &&
                    !it.pauseRequested
            }?.request
        }

    fun isRuntimeTransitionPendingFor(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) {
            val start = activeStart
                ?.takeIf { it.request.identity.sameAttempt(identity) }
                ?: return@synchronized false
            // A transition counts as pending while either a Wi-Fi recovery or a boost is
            // outstanding.
            start.recoveryPending || start.boostRequested
        }

    fun clearWifiRecoveryPending(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            activeStart
                ?.takeIf { it.request.identity.sameAttempt(identity) }
                ?.recoveryPending = false
        }
    }

    suspend fun recoverWifiAfterExit(exit: Mr20WifiRecoveryExit) {
        // transitionMutex keeps recoveries from overlapping across suspension points. activeLock
        // is a plain monitor held only for short reads and writes, never while suspended.
        transitionMutex.withLock {
            val start = synchronized(activeLock) {
                activeStart?.takeIf {
                    it.request.identity.sameAttempt(exit.identity) &&
                        !it.pauseRequested && !it.pauseIntent && !it.stopRequested
                }
            } ?: run {
                onRecoveryAbandoned(exit.identity)
                return@withLock
            }
            // Recovery never restarts over a transfer that is still running on either transport.
            if (ble.hasAnyActiveTransfer() || wifi.hasAnyActiveTransfer()) {
                onRecoveryAbandoned(exit.identity)
                return@withLock
            }
            val request = try {
                // Marks the restarted request as reconnecting after an interrupted transfer.
                beginRecovery(exit)?.let {
                    it.copy(
                        recoveryNotice = TransferRecoveryNotice(
                            exit.fileKey,
                            TransferRecoveryNotice.Action.RECONNECTING,
                            TransferRecoveryNotice.Reason.INTERRUPTED,
                            true,
                            it.identity
                        )
                    )
                }
            } catch (e: Exception) {
                // A throwing beginRecovery is handled like a null result: recovery is abandoned.
                null
            } ?: run {
                onRecoveryAbandoned(exit.identity)
                return@withLock
            }
            // The old start is replaced by a copy carrying the new request. recoveryFileKey is
            // kept only for the WIFI_REBUILD step; other steps leave it null.
            val recoveredStart = synchronized(activeLock) {
                start.copy(
                    request = request,
                    recoveryFileKey = exit.fileKey.takeIf {
                        exit.step == Mr20WifiRecoveryStep.WIFI_REBUILD
                    },
                    boostRequested = false,
                    explicitWifiReturnToken = null
                ).also { activeStart = it }
            }
            if (boostWasCancelled(request.identity)) {
                onRecoveryAbandoned(request.identity)
                return@withLock
            }
            val startResult = try {
                ble.start(request, recoveredStart.sink)
            } catch (e: Exception) {
                // recoveryPending is cleared on both the failure and success paths, so
                // isRuntimeTransitionPendingFor stops reporting this recovery once the start
                // returns or throws.
                clearWifiRecoveryPending(request.identity)
                onBoostFailed(request.identity, "MR20 recovery transport start failed")
                return@withLock
            }
            clearWifiRecoveryPending(request.identity)
            when (startResult) {
                DeviceImportStartResult.Accepted -> Unit
                is DeviceImportStartResult.Disabled ->
                    onBoostFailed(request.identity, startResult.reason)
                is DeviceImportStartResult.Rejected ->
                    onBoostFailed(request.identity, startResult.reason)
            }
        }
    }
}
