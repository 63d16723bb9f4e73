/*
 * Decides whether MR20 Wi-Fi control may proceed. It also runs a version-warming sequence that
 * rechecks admission after each suspending step, and maps socket exceptions to short failure codes
 * by exception type and message text.
 */
package com.bravavio.aiows.android.box.filesync

import java.net.SocketTimeoutException

// Checks are ordered by precedence: owner, then system, then control, then payload.
internal fun mr20WifiControlAdmission(
    ownerCurrent: Boolean,
    systemReady: Boolean,
    controlCurrent: Boolean,
    payloadAuthorized: Boolean
): Mr20WifiControlAdmission = when {
    !ownerCurrent -> Mr20WifiControlAdmission.OWNER_CHANGED
    !systemReady -> Mr20WifiControlAdmission.SYSTEM_BLOCKED
    // With owner and system passing, a current control wins even when payload is unauthorized;
    // payload authorization only counts when control is not current.
    controlCurrent -> Mr20WifiControlAdmission.CURRENT
    payloadAuthorized -> Mr20WifiControlAdmission.PAYLOAD_ONLY
    else -> Mr20WifiControlAdmission.CONTROL_UNAVAILABLE
}

internal suspend fun warmMr20WifiRecoveryVersions(
    admitted: () -> Boolean,
    request: suspend () -> Boolean,
    awaitPublication: suspend () -> Boolean
): Boolean {
    if (!admitted()) return false
    // A failed request returns false without rechecking admission or awaiting publication.
    if (!request() || !admitted()) return false
    return awaitPublication() && admitted()
}

internal fun mr20WifiSocketFailureCode(failure: Throwable): String {
    // Reading at most eight causes also bounds a cyclic cause chain; null messages become empty.
    val causes = generateSequence(failure) { it.cause }.take(8).toList()
    val diagnostic = causes.joinToString(" ") { it.message.orEmpty().take(512) }.uppercase()
    // The first matching category wins, so text with both TIMED OUT and CONNECTION RESET yields
    // socket_timeout.
    return when {
        causes.any { it is SocketTimeoutException } ||
            "ETIMEDOUT" in diagnostic ||
            "TIMED OUT" in diagnostic -> "socket_timeout"
        "ECONNRESET" in diagnostic ||
            "CONNECTION RESET" in diagnostic -> "socket_connection_reset"
        "SOCKET CLOSED" in diagnostic ||
            "SOCKET IS CLOSED" in diagnostic -> "socket_closed"
        "ENETUNREACH" in diagnostic ||
            "EHOSTUNREACH" in diagnostic -> "socket_network_unreachable"
        "ECONNABORTED" in diagnostic ||
            "CONNECTION ABORT" in diagnostic -> "socket_connection_aborted"
        "EPIPE" in diagnostic ||
            "BROKEN PIPE" in diagnostic -> "socket_broken_pipe"
        else -> "socket_failure"
    }
}
