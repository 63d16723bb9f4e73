package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Mr20ImportTransportSelector(
    private val ble: Mr20ControllableImportTransport,
    private val wifi: Mr20ControllableImportTransport,
    private val policy: () -> Mr20WifiTransferPolicy,
    private val onBoostFailed: suspend (ImportTaskIdentity, String) -> Unit,
    private val manualBoostAdmitted: (ImportTaskIdentity) -> Boolean,
    private val scope: CoroutineScope,
    private val transitionMutex: Mutex,
    private val activeLock: Any,
) : Mr20ControllableImportTransport {
    private var activeStart: ActiveStart? = null
    fun requestWifiBoost(
        identity: ImportTaskIdentity,
        expectedFileKey: String?,
        userSelectedIntent: Boolean,
    ): Boolean {
        // The check and the setting of boostRequested happen under one activeLock hold, so only
        // one boost can be in flight per active start. Any blocking flag or failed check returns
        // false with nothing scheduled.
        val start = synchronized(activeLock) {
            val current = activeStart ?: return false
            if (
                current.boostRequested ||
                current.pauseRequested ||
                current.pauseIntent ||
                current.recoveryPending ||
                current.stopRequested ||
                !manualBoostAdmitted(identity) ||
                !current.request.identity.sameAttempt(identity) ||
                !ble.hasActiveTransfer(identity) ||
                !policy().canBoost(current.request)
            ) {
                return false
            }
            current.boostRequested = true
            current
        }
        // The work runs asynchronously, so true only means the boost was scheduled. Every path
        // below ends in clearBoostTransition, which releases boostRequested's hold on later
        // requests.
        scope.launch {
            if (ble.supportsLiveWifiPreparation) {
                runLiveWifiBoost(start, identity, expectedFileKey, userSelectedIntent)
                return@launch
            }
            // A null key prepares the whole task. Otherwise the user-selected variant is used when
            // userSelectedIntent is set, and the per-file variant when it is not.
            val preparation = when {
                expectedFileKey == null -> ble.prepareWifiUpgrade(identity)
                userSelectedIntent -> ble.prepareUserSelectedWifiUpgrade(identity, expectedFileKey)
                else -> ble.prepareWifiUpgradeForFile(identity, expectedFileKey)
            }
            if (preparation.cancelResult == Mr20CancelResult.CONFIRMED) {
                val remaining = preparation.remainingRequest
                if (remaining == null || remaining.files.isEmpty()) {
                    clearBoostTransition(identity)
                    onBoostFailed(identity, "MR20 BLE→Wi-Fi 缺少当前及后续文件")
                    return@launch
                }
                // Poll up to 100 times, 20 ms apart, for the BLE transfer to wind down.
                var quiesceAttempts = 100
                while (ble.hasActiveTransfer(identity) && quiesceAttempts-- > 0) {
                    delay(20)
                }
                // This is checked again because the loop also ends when the attempts run out,
                // after about 100 × 20 ms = 2 s.
                if (ble.hasActiveTransfer(identity)) {
                    clearBoostTransition(identity)
                    onBoostFailed(identity, "MR20 BLE→Wi-Fi 收口后 transport 未退出")
                    return@launch
                }
                // Polling took time, so cancellation and admission are checked again under
                // transitionMutex before anything is started.
                transitionMutex.withLock {
                    if (
                        boostWasCancelled(identity) ||
                        !manualBoostAdmitted(identity)
                    ) {
                        clearBoostTransition(identity)
                        return@withLock
                    }
                    // A return token is set only for whole-task or user-selected boosts. It goes
                    // on both the active start and the request handed to Wi-Fi.
                    val returnToken =
                        if (expectedFileKey == null || userSelectedIntent) Any() else null
                    synchronized(activeLock) {
                        activeStart
                            ?.takeIf { it.request.identity.sameAttempt(identity) }
                            ?.explicitWifiReturnToken = returnToken
                    }
                    val explicitRemaining = remaining.copy(
                        explicitWifiReturnToken = returnToken,
                    )
                    val wifiStart = try {
                        wifi.startFromWifiUpgrade(
                            request = explicitRemaining,
                            sink = start.sink,
                        )
                    } catch (error: Exception) {
                        // Cancellation is rethrown after the flag is cleared so the coroutine
                        // still cancels. Other errors count as a rejected Wi-Fi start.
                        if (error is CancellationException) {
                            clearBoostTransition(identity)
                            throw error
                        }
                        DeviceImportStartResult.Rejected(
                            reason = "MR20 Wi-Fi start failed before acceptance",
                        )
                    }
                    if (wifiStart == DeviceImportStartResult.Accepted) {
                        clearBoostTransition(identity)
                        return@withLock
                    }
                    retireExplicitWifiReturn(identity)
                    // This is a lambda so every call evaluates it afresh. It is also passed into
                    // the resume call.
                    val canRestoreBle = {
                        !boostWasCancelled(identity) &&
                            manualBoostAdmitted(identity) &&
                            !wifi.hasAnyActiveTransfer() &&
                            remaining.admission.let { it == null || it.canSend() }
                    }
                    val admission = remaining.admission
                    // first() cannot fail, because empty remaining files were rejected above.
                    val canSendCurrentFile =
                        admission == null ||
                            admission.canSendFile(
                                remaining.files.first().key(identity.deviceMac),
                            )
                    var restored: DeviceImportStartResult? = null
                    if (
                        canRestoreBle() &&
                        canSendCurrentFile &&
                        !ble.hasAnyActiveTransfer()
                    ) {
                        restored = try {
                            ble.resumeBleAfterRejectedWifiStart(
                                request = remaining,
                                sink = start.sink,
                                canResumeBle = canRestoreBle,
                            )
                        } catch (error: Exception) {
                            if (error is CancellationException) {
                                clearBoostTransition(identity)
                                throw error
                            }
                            DeviceImportStartResult.Rejected(
                                reason = "MR20 BLE continuation failed",
                            )
                        }
                    }
                    // A failure is reported only if the boost was not cancelled, is still
                    // admitted, and BLE did not resume. This is computed before the transition is
                    // cleared.
                    val retainTerminal =
                        !boostWasCancelled(identity) &&
                            manualBoostAdmitted(identity) &&
                            restored != DeviceImportStartResult.Accepted
                    clearBoostTransition(identity)
                    if (retainTerminal) {
                        val reason = when (wifiStart) {
                            is DeviceImportStartResult.Disabled -> wifiStart.reason
                            is DeviceImportStartResult.Rejected -> wifiStart.reason
                            // Accepted returned earlier, so this branch is never reached.
                            DeviceImportStartResult.Accepted -> error("handled above")
                        }
                        onBoostFailed(identity, reason)
                    }
                }
                return@launch
            }
            // Nothing was cancelled while BLE still transfers, so no failure is reported. A
            // whole-task or user-selected Wi-Fi choice is kept.
            if (
                preparation.cancelResult == Mr20CancelResult.NO_ACTIVE_TRANSFER &&
                ble.hasActiveTransfer(identity)
            ) {
                if (expectedFileKey == null || userSelectedIntent) {
                    retainUnfulfilledUserWifiChoice(identity)
                }
                clearBoostTransition(identity)
                return@launch
            }
            if (
                expectedFileKey != null &&
                preparation.cancelResult == Mr20CancelResult.NO_ACTIVE_TRANSFER
            ) {
                clearBoostTransition(identity)
                return@launch
            }
            // A cancelled boost ends silently. Any other outcome reports the cancel result.
            if (boostWasCancelled(identity)) {
                clearBoostTransition(identity)
                return@launch
            }
            clearBoostTransition(identity)
            onBoostFailed(identity, "MR20 BLE→Wi-Fi 收口失败: ${preparation.cancelResult}")
        }
        return true
    }
    /**
     * The active start is dropped only for the same attempt, and only when neither transport has a
     * transfer running.
     */
    fun releaseCompletedBatch(identity: ImportTaskIdentity) {
        synchronized(activeLock) {
            if (
                activeStart?.request?.identity?.sameAttempt(identity) == true &&
                !ble.hasAnyActiveTransfer() &&
                !wifi.hasAnyActiveTransfer()
            ) {
                activeStart = null
            }
        }
    }
}
