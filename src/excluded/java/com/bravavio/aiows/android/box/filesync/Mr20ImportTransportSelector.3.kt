package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Mr20ImportTransportSelector(
    private val ble: Mr20ControllableImportTransport,
    private val wifi: Mr20ControllableImportTransport,
    private val manualBoostAdmitted: (ImportTaskIdentity) -> Boolean,
    private val onBoostFailed: suspend (ImportTaskIdentity, String) -> Unit,
) : Mr20ControllableImportTransport {
    private val activeLock = Any()
    private val transitionMutex = Mutex()
    private var activeStart: ActiveStart? = null

    /**
     * Runs the live Wi-Fi boost: reserves the BLE source, prepares the Wi-Fi upgrade and
     * starts the transfer from the prepared Wi-Fi. Prepared Wi-Fi that was not handed over
     * is abandoned, and the source is closed and the boost transition cleared on every exit.
     */
    private suspend fun runLiveWifiBoost(
        start: ActiveStart,
        identity: ImportTaskIdentity,
        expectedFileKey: String?,
        userSelectedIntent: Boolean,
    ) {
        val source = ble.reserveLiveWifiUpgrade(
            identity,
            expectedFileKey,
            expectedFileKey != null && !userSelectedIntent,
        )
        if (source == null) {
            // Only a user-chosen boost, or one with no known file, keeps the Wi-Fi choice pending
            // when no BLE source can be reserved.
            if (expectedFileKey == null || userSelectedIntent) {
                retainUnfulfilledUserWifiChoice(identity = identity)
            }
            clearBoostTransition(identity)
            return
        }
        var preparedWifi: Mr20PreparedWifi? = null
        try {
            try {
                // Re-evaluated at every decision point, because cancellation or admission can
                // change across each suspending call.
                val manualBoostStillAdmitted = {
                    !boostWasCancelled(identity) && manualBoostAdmitted(identity)
                }
                preparedWifi = wifi.prepareLiveWifi(source, manualBoostStillAdmitted)
                val prepared = preparedWifi
                // The BLE transfer is stopped only once Wi-Fi is prepared, not lost, the source is
                // still current and the boost is still admitted.
                if (
                    prepared != null &&
                    !prepared.lost.get() &&
                    source.isCurrent() &&
                    manualBoostStillAdmitted()
                ) {
                    val preparation = ble.prepareUserSelectedWifiUpgrade(identity, source.fileKey)
                    val remainingRequest = preparation.remainingRequest
                    if (
                        preparation.cancelResult != Mr20CancelResult.CONFIRMED ||
                        remainingRequest == null
                    ) {
                        // NO_ACTIVE_TRANSFER means there was no BLE transfer to exit, so the
                        // choice is kept instead of reporting a failure.
                        if (
                            preparation.cancelResult != Mr20CancelResult.NO_ACTIVE_TRANSFER &&
                            manualBoostStillAdmitted()
                        ) {
                            onBoostFailed(
                                identity,
                                "MR20 prepared Wi-Fi BLE exit unconfirmed",
                            )
                        } else if (manualBoostStillAdmitted()) {
                            retainUnfulfilledUserWifiChoice(identity, source.fileKey)
                        }
                    } else {
                        val readyWifi = requireNotNull(preparedWifi)
                        // The transition to the prepared Wi-Fi is serialized on this mutex, and
                        // admission is checked again inside it.
                        transitionMutex.withLock {
                            if (manualBoostStillAdmitted()) {
                                // Automatic boosts after a known file carry no Wi-Fi return token.
                                val returnToken =
                                    if (expectedFileKey != null && !userSelectedIntent) null else Any()
                                // The token is written only when the active start belongs to this
                                // same attempt.
                                synchronized(activeLock) {
                                    val active = activeStart
                                    if (active != null && active.request.identity.sameAttempt(identity)) {
                                        active.explicitWifiReturnToken = returnToken
                                    }
                                }
                                val startResult = wifi.startFromPreparedWifi(
                                    remainingRequest.copy(explicitWifiReturnToken = returnToken),
                                    start.sink,
                                    readyWifi,
                                )
                                if (startResult == DeviceImportStartResult.Accepted) {
                                    // Once accepted, the Wi-Fi transport owns the prepared Wi-Fi,
                                    // so it must not be abandoned below.
                                    preparedWifi = null
                                } else if (
                                    manualBoostStillAdmitted() &&
                                    !wifi.hasAnyActiveTransfer() &&
                                    !ble.hasAnyActiveTransfer()
                                ) {
                                    ble.markHotspotFailed(identity)
                                    val released = wifi.releasePreparedWifiForBle(
                                        remainingRequest,
                                        readyWifi,
                                        manualBoostStillAdmitted,
                                    )
                                    // The prepared Wi-Fi was handed to the release call, so it is
                                    // not abandoned again whether or not release succeeded.
                                    preparedWifi = null
                                    if (!released) {
                                        onBoostFailed(
                                            identity,
                                            "MR20 prepared Wi-Fi start rejected; AP exit unconfirmed",
                                        )
                                    } else {
                                        val resumeResult = ble.resumeBleAfterRejectedWifiStart(
                                            remainingRequest,
                                            start.sink,
                                            manualBoostStillAdmitted,
                                        )
                                        if (
                                            resumeResult != DeviceImportStartResult.Accepted &&
                                            manualBoostStillAdmitted()
                                        ) {
                                            onBoostFailed(
                                                identity,
                                                "MR20 prepared Wi-Fi return could not resume original BLE task",
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A source that failed while current, or lost Wi-Fi, counts as a hotspot
                    // failure rather than an unfulfilled choice.
                    if (
                        manualBoostStillAdmitted() &&
                        (source.failedWhileCurrent || prepared?.lost?.get() == true)
                    ) {
                        ble.markHotspotFailed(identity)
                    } else if (
                        manualBoostStillAdmitted() &&
                        (expectedFileKey == null || userSelectedIntent)
                    ) {
                        retainUnfulfilledUserWifiChoice(identity = identity, afterFileKey = source.fileKey)
                    }
                }
            } finally {
                // Prepared Wi-Fi that was never handed over is abandoned, even when an exception
                // is thrown.
                preparedWifi?.abandon()
            }
        } finally {
            // The reserved source is closed and the boost transition cleared on every exit path.
            source.close()
            clearBoostTransition(identity)
        }
    }
}
