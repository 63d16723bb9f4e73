package com.bravavio.aiows.android.box.filesync

import com.ralsanix.ai.box.sdk.wifi.SocketFileTransfer

/**
 * Pure decisions for upgrading a file transfer from BLE to Wi-Fi.
 */
internal object WifiBoostUpgradeGate {

    /** At most one hotspot preparation per batch. */
    const val MAX_HOTSPOT_PREPARATIONS_PER_BATCH = 1

    /** Minimum remaining payload for which preparing a hotspot is worthwhile. */
    const val MIN_REMAINING_BYTES_FOR_HOTSPOT = 2L * 1024 * 1024 // 2 MiB

    /**
     * True when any resumable file other than the current one is either of
     * unknown size or at least [MIN_REMAINING_BYTES_FOR_HOTSPOT] large.
     */
    fun otherFileMayOpenHotspot(task: ImportTask): Boolean =
        task.files.withIndex().any { (index, file) ->
            if (index == task.currentIndex || !file.state.isResumable()) {
                // The current file and files that are not resumable never count toward opening a
                // hotspot.
                false
            } else {
                val bytes = DeviceFileSizeDisplay.bytes(
                    task.deviceType,
                    file.durationSec,
                    file.authoritativeSizeBytes,
                    file.progressSizeBytes,
                    file.catalogSizeBytes,
                )
                // A file of unknown size counts, so an unknown size leans toward preparing the
                // hotspot.
                bytes == null || bytes >= MIN_REMAINING_BYTES_FOR_HOTSPOT
            }
        }

    /**
     * Requests are refused until the size has arrived and while a boost is already requested,
     * which keeps repeats out.
     */
    fun canRequestBoost(
        syncing: Boolean,
        sizeReceived: Boolean,
        currentFileCompleted: Boolean,
        wifiBoostRequested: Boolean,
        cancelInProgress: Boolean,
    ): Boolean = syncing && sizeReceived && !currentFileCompleted && !wifiBoostRequested && !cancelInProgress

    /**
     * Boost intent for the batch may be retained while syncing, as long as no
     * boost is requested yet and no cancel is in progress.
     */
    fun canRetainBatchBoostIntent(syncing: Boolean, wifiBoostRequested: Boolean, cancelInProgress: Boolean): Boolean =
        syncing && !wifiBoostRequested && !cancelInProgress

    /**
     * The full readiness gate applies only until the Wi-Fi channel is established.
     */
    fun needsFullWifiReadyGate(wifiChannelEstablished: Boolean): Boolean = !wifiChannelEstablished

    fun shouldOrchestrateWifi(wifiBoostRequested: Boolean, currentFileCompleted: Boolean, wifiUnavailableForBatch: Boolean): Boolean =
        wifiBoostRequested && !currentFileCompleted && !wifiUnavailableForBatch

    /**
     * With a 10 MiB declared size, a 7 MiB offset and 1 MiB received, 2 MiB remains, which just
     * qualifies. A second preparation in the same batch is always refused.
     */
    fun shouldPrepareHotspot(declaredSize: Long, requestOffset: Long, receivedThisRequest: Long, preparationsThisBatch: Int): Boolean {
        // An offset past the declared size makes this negative, so no hotspot is prepared.
        val remaining = declaredSize - requestOffset - receivedThisRequest
        return preparationsThisBatch < MAX_HOTSPOT_PREPARATIONS_PER_BATCH && remaining >= MIN_REMAINING_BYTES_FOR_HOTSPOT
    }

    /** True only when the file has a nonzero declared size and every byte already arrived over BLE. */
    fun hasBleReceivedEntireFile(declaredBytes: Long, bleBytesWritten: Long, requestOffset: Long): Boolean = declaredBytes > 0L &&
        requestOffset.coerceAtLeast(0L) + bleBytesWritten >= declaredBytes

    /**
     * An established channel sends the file over Wi-Fi even when the upgrade is disallowed or
     * Wi-Fi was marked unavailable.
     */
    fun selectFileRoute(wifiChannelEstablished: Boolean, allowWifiUpgrade: Boolean, wifiUnavailableForBatch: Boolean): FileRoute = when {
        wifiChannelEstablished -> FileRoute.DIRECT_WIFI
        !allowWifiUpgrade || wifiUnavailableForBatch -> FileRoute.BLE_ONLY
        else -> FileRoute.BLE_UPGRADABLE
    }

    /**
     * A null result means the event is not a valid transition from this state. CLOSED and
     * WIFI_DATA_PLANE_STARTED accept no events at all.
     */
    fun nextActivationState(current: WifiActivationState, event: WifiActivationEvent): WifiActivationState? = when (current) {
        // In an open window the device may confirm on its own, or the app may commit an explicit
        // switch that then needs its own confirmation.
        WifiActivationState.APP_U_WINDOW_OPEN -> when (event) {
            WifiActivationEvent.DEVICE_PROACTIVE_MCU_U_WIFI -> WifiActivationState.PROACTIVE_CONFIRMED
            WifiActivationEvent.APP_COMMIT_EXPLICIT_SWITCH -> WifiActivationState.EXPLICIT_SWITCH_COMMITTED
            else -> null
        }
        WifiActivationState.EXPLICIT_SWITCH_COMMITTED -> when (event) {
            WifiActivationEvent.EXPLICIT_MCU_U_WIFI -> WifiActivationState.EXPLICIT_CONFIRMED
            else -> null
        }
        // Both confirmation paths converge on the same data-plane start.
        WifiActivationState.PROACTIVE_CONFIRMED, WifiActivationState.EXPLICIT_CONFIRMED -> when (event) {
            WifiActivationEvent.ENTER_DATA_PLANE -> WifiActivationState.WIFI_DATA_PLANE_STARTED
            else -> null
        }
        WifiActivationState.CLOSED, WifiActivationState.WIFI_DATA_PLANE_STARTED -> null
    }

    /**
     * This holds only for an active source after the data plane has started, while the socket is
     * transferring but has received no byte yet.
     */
    fun shouldRecordWifiUploadOverBeforeCurrentSocketData(
        activationSource: WifiActivationSource,
        dataPlaneStarted: Boolean,
        state: SocketFileTransfer.TransferState,
        bytesReceived: Long,
    ): Boolean = activationSource != WifiActivationSource.NONE &&
        dataPlaneStarted &&
        state == SocketFileTransfer.TransferState.TRANSFERRING &&
        bytesReceived == 0L
}
