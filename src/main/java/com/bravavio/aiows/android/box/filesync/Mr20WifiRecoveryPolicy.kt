/*
 * Classifies MR20 Wi-Fi recovery conditions. Two checks test whether a runtime status still
 * describes the same MR20 device and session as a transfer, and two match failure reason strings
 * against fixed text. Everything here is pure and keeps no state.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRuntimeStatus
import com.bravavio.aiows.android.box.device.DeviceType

internal object Mr20WifiRecoveryPolicy {
    /**
     * Requires a matching MR20 type, a MAC matching case-insensitively and the same session epoch,
     * plus non-blank main and Wi-Fi firmware versions; a null declared identity gives false.
     */
    fun hasCurrentVersionFacts(
        status: DeviceRuntimeStatus,
        identity: Mr20TransferIdentity,
    ): Boolean {
        val declared = status.identity
        return declared?.deviceType == DeviceType.MR20 &&
            declared.normalizedMac.equals(identity.task.deviceMac, ignoreCase = true) &&
            declared.sessionEpoch == identity.sessionEpoch &&
            !status.firmwareVersion.isNullOrBlank() &&
            !status.wifiFirmwareVersion.isNullOrBlank()
    }

    /**
     * Checks only the session identity; firmware version facts are not required.
     */
    fun hasCurrentOffsetSource(
        status: DeviceRuntimeStatus,
        identity: Mr20TransferIdentity,
    ): Boolean {
        val declared = status.identity
        return declared?.deviceType == DeviceType.MR20 &&
            declared.normalizedMac.equals(identity.task.deviceMac, ignoreCase = true) &&
            declared.sessionEpoch == identity.sessionEpoch
    }
    /**
     * Matches whole strings only, so a listed reason with extra trailing text does not count;
     * "specified Wi-Fi Network lost" is also a data failure.
     */
    fun preparationFailure(reason: String): Boolean = reason in setOf(
        "connection_refused_exhausted", "socket_failed", "io_failed",
        "timeout", "specified Wi-Fi Network was unavailable or approval was cancelled",
        "specified Wi-Fi Network lost", "WIFIS=1 not observed",
        "device Wi-Fi left connectable states", "control response timeout",
    )

    /**
     * Combines exact matches with prefix matches, so the prefixed reasons may carry trailing
     * detail after their final space.
     */
    fun dataFailure(reason: String): Boolean = reason == "specified Wi-Fi Network lost" ||
        reason == "socket EOF after exact completion" ||
        reason == "BLE control link unavailable" ||
        reason == OVERLAP_MISMATCH_REASON ||
        reason.startsWith("socket terminal boundary ambiguous ") ||
        reason.startsWith("socket EOF before exact completion ") ||
        reason.startsWith("socket EOF before end marker ") ||
        reason.startsWith("socket stalled before end marker ") ||
        reason.startsWith("socket stalled before exact completion ") ||
        reason.startsWith("socket read failed ")

    const val OVERLAP_MISMATCH_REASON = "Wi-Fi resume overlap mismatch"
}
