package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class Mr20ImportTransportSelector(
    private val ble: Mr20ControllableImportTransport,
    private val wifi: Mr20ControllableImportTransport,
    private val policy: () -> Mr20WifiTransferPolicy,
    private val onBoostFailed: suspend (ImportTaskIdentity, String) -> Unit = { _, _ -> },
    private val beginRecovery: suspend (Mr20WifiRecoveryExit) -> DeviceFileImportRequest? = { null },
    private val manualBoostAdmitted: (ImportTaskIdentity) -> Boolean = { true },
    private val onRecoveryAbandoned: (ImportTaskIdentity) -> Unit = {},
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val automaticBoostEligible: (Mr20BleDataProgress) -> Boolean = { false },
    private val reserveAutomaticBoost: suspend (Mr20BleDataProgress) -> Boolean = { true },
    private val onBoostTransitionSettled: (ImportTaskIdentity) -> Unit = {},
    private val onAutomaticBoostReserved: (Mr20BleDataProgress, Boolean) -> Unit = { _, _ -> }
) : Mr20ControllableImportTransport {
    private var activeStart: ActiveStart? = null
    private var userSelectedWifiResume: ImportTaskIdentity? = null
    private val startMutex = Mutex()
    private val transitionMutex = Mutex()
    private val activeLock = Any()

    override fun queueUserSelectedWifiResume(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) {
            // A resume can only be queued while idle, so it applies to the next start.
            if (hasAnyActiveTransfer()) return@synchronized false
            userSelectedWifiResume = identity
            true
        }

    override fun clearUserSelectedWifiResume(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            if (userSelectedWifiResume == identity) userSelectedWifiResume = null
        }
    }

    override suspend fun start(
        request: DeviceFileImportRequest,
        sink: RecordingSink
    ): DeviceImportStartResult = startMutex.withLock {
        if (hasAnyActiveTransfer()) {
            return@withLock DeviceImportStartResult.Rejected("another MR20 transfer is active")
        }
        // A queued user-selected resume only applies when it names the same device and task.
        val userSelected = synchronized(activeLock) {
            val resume = userSelectedWifiResume
            // Any queued resume is consumed by this start, whether or not it matches.
            userSelectedWifiResume = null
            resume != null &&
                resume.accountEpoch == request.identity.accountEpoch &&
                resume.deviceType == request.identity.deviceType &&
                resume.deviceMac == request.identity.deviceMac &&
                resume.taskId == request.identity.taskId
        }
        // A user-selected resume fails before BLE starts when the policy cannot boost this
        // request.
        if (userSelected && !policy().canBoost(request)) {
            return@withLock DeviceImportStartResult.Rejected("user-selected Wi-Fi unavailable")
        }
        val result = ble.start(request, sink)
        if (result == DeviceImportStartResult.Accepted) {
            synchronized(activeLock) {
                // State is tracked only for accepted starts.
                activeStart = ActiveStart(request, sink, userSelectedWifiAttempted = userSelected)
            }
        }
        result
    }

    fun onBleDataProgress(progress: Mr20BleDataProgress) {
        val pending = synchronized(activeLock) {
            val current = activeStart ?: return
            if (!current.request.identity.sameAttempt(progress.identity)) return
            if (
                current.stopRequested ||
                current.pauseRequested ||
                current.pauseIntent ||
                !manualBoostAdmitted(progress.identity) ||
                current.request.admission?.canSend() == false
            ) {
                // Stop, pause or lost admission drops any pending user selection and legacy
                // reservation, so neither fires after the transfer resumes.
                current.userSelectedWifiPending = false
                current.legacyReservedWifiFile = null
                return
            }
            // A user-selected boost waits until progress moves off the file it was queued after.
            if (
                current.userSelectedWifiPending &&
                current.userSelectedWifiAfterFile == progress.fileKey
            ) return
            val userSelectedBoost = current.userSelectedWifiPending
            // Only a file the legacy path reserved earlier is probed again, and only when no
            // user-selected boost is pending.
            val legacyProbe = !userSelectedBoost && current.legacyReservedWifiFile == progress.fileKey
            // A user-selected boost also needs at least one freshly written byte.
            val userSelectedEligible = userSelectedBoost && progress.freshWrittenBytes > 0
            if (
                (
                    if (userSelectedBoost) userSelectedEligible
                    else progress.isWorthBoosting()
                ) &&
                !current.boostRequested &&
                !current.pauseRequested &&
                !current.pauseIntent &&
                !current.recoveryPending &&
                !current.stopRequested &&
                current.request.identity.sameAttempt(progress.identity) &&
                ble.hasActiveTransfer(progress.identity) &&
                manualBoostAdmitted(progress.identity) &&
                current.request.admission?.canSendFile(progress.fileKey) != false &&
                (userSelectedBoost || legacyProbe || automaticBoostEligible(progress)) &&
                (
                    userSelectedBoost ||
                        ble.automaticHotspotAdmitted(progress.identity)
                    ) &&
                (
                    userSelectedBoost ||
                        current.automaticCheckedFiles.add(progress.fileKey)
                    )
            ) {
                // Pending flags are cleared under the lock before launching, so a second progress
                // callback for the same file cannot request a second boost.
                if (legacyProbe) current.legacyReservedWifiFile = null
                if (userSelectedBoost) {
                    current.userSelectedWifiPending = false
                    current.userSelectedWifiAfterFile = null
                }
                userSelectedBoost to legacyProbe
            } else {
                return
            }
        }
        scope.launch {
            val (userSelectedBoost, legacyProbe) = pending
            // User-selected boosts skip reservation; the callback below still runs for both kinds,
            // even when reservation fails.
            val reserved = userSelectedBoost || reserveAutomaticBoost(progress)
            onAutomaticBoostReserved(progress, userSelectedBoost)
            if (!reserved) return@launch
            val requested = requestWifiBoost(progress.identity, progress.fileKey, userSelectedBoost)
            // A failed legacy probe re-arms its file so a later progress event can retry it, but
            // only while the same attempt is still active.
            if (!requested && legacyProbe) {
                synchronized(activeLock) {
                    activeStart
                        ?.takeIf { it.request.identity.sameAttempt(progress.identity) }
                        ?.let { it.legacyReservedWifiFile = progress.fileKey }
                }
            }
        }
    }

    override fun requestWifiBoost(identity: ImportTaskIdentity): Boolean =
        requestWifiBoost(identity, null)

    fun wifiBoostRequestedOrPending(identity: ImportTaskIdentity): Boolean =
        synchronized(activeLock) {
            val current = activeStart?.takeIf { it.request.identity.sameAttempt(identity) }
            current != null &&
                !current.stopRequested &&
                !current.pauseIntent &&
                !current.pauseRequested &&
                (current.boostRequested || current.userSelectedWifiPending)
        }

    private companion object {
        /**
         * 100 polls of 20 ms give a 2 s budget.
         */
        const val TRANSPORT_EXIT_POLLS = 100
        const val TRANSPORT_EXIT_POLL_MS = 20L
    }
}
