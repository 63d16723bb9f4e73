package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceSession
import com.bravavio.aiows.android.box.device.DeviceType

/**
 * Pure decisions for tearing down a Wi-Fi Boost session and recovering after
 * a Wi-Fi drop.
 */
object WifiBoostCleanupPlanner {

    /**
     * The Wi-Fi session needs teardown when a boost was requested, the Wi-Fi
     * link was touched and teardown has not completed yet.
     */
    fun shouldTeardownWifiSession(boostRequested: Boolean, wifiLinkTouched: Boolean, teardownCompleted: Boolean): Boolean =
        boostRequested && wifiLinkTouched && !teardownCompleted

    /** A /cmd/SHUT is sent after a finished batch only when at least one file failed. */
    fun shouldSendShutOnBatchFinished(failedFileCount: Int): Boolean = failedFileCount > 0

    /** A batch that ends with an exception always sends /cmd/SHUT. */
    fun shouldSendShutOnBatchException(): Boolean = true

    enum class CleanupStep {
        SHUT,
        CANCEL_JOB,
        CLOSE_SOCKET,
        FIN_GRACE,
        WIFI_OFF,
        DISCONNECT_HOTSPOT,
    }

    /**
     * SHUT goes first so that it can still travel over the open socket, and CANCEL_JOB directly
     * follows it. CLOSE_SOCKET, FIN_GRACE, WIFI_OFF and DISCONNECT_HOTSPOT always run, in that
     * order.
     */
    fun cleanupSteps(sendShut: Boolean, cancelSyncJobAfterShut: Boolean): List<CleanupStep> = buildList {
        if (sendShut) add(CleanupStep.SHUT)
        if (cancelSyncJobAfterShut) add(CleanupStep.CANCEL_JOB)
        // The sync job is cancelled before the socket is closed.
        add(CleanupStep.CLOSE_SOCKET)
        // The grace step sits between closing the socket and turning Wi-Fi off.
        add(CleanupStep.FIN_GRACE)
        add(CleanupStep.WIFI_OFF)
        add(CleanupStep.DISCONNECT_HOTSPOT)
    }

    enum class DropRecoveryDecision {
        RETRY_SAME_FILE,
        MARK_FILE_FAILED,
        /** Only reachable when complete teardown cannot be confirmed. */
        ABORT_UNSAFE,
    }

    /**
     * An unconfirmed teardown aborts; otherwise the same file is retried for
     * up to [maxImmediateRetries] drops and then marked failed.
     */
    fun decideAfterWifiDrop(dropCount: Int, teardownConfirmed: Boolean, maxImmediateRetries: Int = 1): DropRecoveryDecision =
        when {
            // Teardown is checked before the drop count, so an unconfirmed teardown aborts even on
            // the first drop.
            !teardownConfirmed -> DropRecoveryDecision.ABORT_UNSAFE
            // With the default of 1, the first drop retries the same file and the second marks it
            // failed.
            dropCount <= maxImmediateRetries -> DropRecoveryDecision.RETRY_SAME_FILE
            else -> DropRecoveryDecision.MARK_FILE_FAILED
        }

    /**
     * A socket connects only when the device reports Wi-Fi ready and the hotspot is bound.
     */
    fun canConnectSocket(deviceWifiReady: Boolean, hotspotBound: Boolean): Boolean = deviceWifiReady && hotspotBound

    /**
     * A BLE retry waits until Wi-Fi off is confirmed and the hotspot is released, so the two
     * transports never run together.
     */
    fun canStartBleRetry(wifiOffConfirmed: Boolean, hotspotBound: Boolean, bleConnected: Boolean): Boolean =
        wifiOffConfirmed && !hotspotBound && bleConnected

    /**
     * A HERA_CLIP session counts as a card reconnect when the ref and account
     * epoch are unchanged but the transport epoch differs.
     */
    internal fun isCardReconnectCandidate(previous: DeviceSession, current: DeviceSession?): Boolean =
        current != null &&
            previous.ref.type == DeviceType.HERA_CLIP &&
            previous.ref == current.ref &&
            previous.accountEpoch == current.accountEpoch &&
            previous.transportEpoch != current.transportEpoch
}
