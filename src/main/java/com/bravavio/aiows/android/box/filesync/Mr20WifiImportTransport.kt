package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceProfileRegistry

private val MR20_WIFI_W_LENGTH = Regex("")

/** Classifies a control line received while the transfer awaits the file length. */
internal fun classifyMr20WifiAwaitingLengthControl(text: String): Mr20WifiAwaitingLengthControl =
    when {
        text == "YJJ_DEV&OFF" -> Mr20WifiAwaitingLengthControl.Off
        MR20_WIFI_W_LENGTH.matches(text) ->
            Mr20WifiAwaitingLengthControl.Length(text.substringAfterLast('&'))
        text.startsWith("") ->
            Mr20WifiAwaitingLengthControl.InvalidLength
        else -> Mr20WifiAwaitingLengthControl.Other
    }

/** Classifies the control line and invokes [onOff] when the device reports OFF. */
internal fun routeMr20WifiAwaitingLengthControl(
    text: String,
    onOff: () -> Unit,
): Mr20WifiAwaitingLengthControl =
    classifyMr20WifiAwaitingLengthControl(text).also {
        if (it == Mr20WifiAwaitingLengthControl.Off) onOff()
    }

/** True when W was sent but no authoritative length has been established yet. */
internal fun isMr20WifiFileOpenFailureWindow(
    wSent: Boolean,
    authoritativeLength: Long,
    state: Mr20WifiTransferState,
): Boolean =
    wSent && authoritativeLength == 0L &&
        (
            state is Mr20WifiTransferState.AwaitingLength ||
                state is Mr20WifiTransferState.Receiving && state.authoritativeLength == 0L
            )

/** Returns the version when it has the expected tag format, otherwise "unknown". */
internal fun recoveryVersionTag(version: String?): String =
    version?.takeIf { it.matches(Regex("")) } ?: "unknown"

/**
 * Parses a WIFI credential tuple; the password must be 8 to 63 printable ASCII characters
 * (0x20-0x7E).
 */
internal fun parseMr20WifiCredentials(text: String): Mr20WifiCredentials? {
    val parts = text.split(*charArrayOf())
    return if (
        parts.size == 4 &&
            parts[0] == "" &&
            parts[1] == "WIFI" &&
            (parts[2].startsWith("") || DeviceProfileRegistry.supportsBrandedBondName(parts[2]))
    ) {
        val passLength = parts[3].length
        if (passLength !in 8..63 || parts[3].any { it.code !in 0x20..0x7E }) {
            null
        } else {
            Mr20WifiCredentials(parts[2], parts[3])
        }
    } else null
}

/** Returns true only for a WIFI credential tuple whose password is malformed. */
internal fun hasInvalidMr20WifiPasswordEvidence(text: String): Boolean {
    val parts = text.split(*charArrayOf())
    if (
        parts.size != 4 ||
            parts[0] != "" ||
            parts[1] != "WIFI" ||
            (!parts[2].startsWith("") && !DeviceProfileRegistry.supportsBrandedBondName(parts[2]))
    ) return false
    val passLength = parts[3].length
    return passLength !in 8..63 || parts[3].any { it.code !in 0x20..0x7E }
}

/** A network callback is current only when both its attempt identity and generation match. */
internal fun isCurrentMr20WifiNetworkCallback(
    callbackIdentity: Mr20TransferIdentity,
    callbackGeneration: Long,
    activeIdentity: Mr20TransferIdentity,
    activeGeneration: Long,
): Boolean = callbackIdentity.sameAttempt(activeIdentity) && callbackGeneration == activeGeneration
