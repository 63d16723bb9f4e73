package com.bravavio.aiows.android.box.filesync

/**
 * Shuts down the runner-local Wi-Fi attempt and restores the pre-import radio state.
 *
 * Shuts the attempt down if the W command was sent, then closes the network resources.
 * If this import opened the device Wi-Fi, it is closed and `#STE=0` is verified afterwards.
 * A polluted session is invalidated instead and the result is `false`. Returns whether
 * every restoring step succeeded.
 */
internal suspend fun settleMr20WifiCancellation(
    wSent: Boolean,
    wifiOpened: Boolean,
    shut: suspend () -> Boolean,
    closeNetworkResources: suspend () -> Unit,
    sessionPolluted: () -> Boolean,
    invalidatePollutedSession: suspend () -> Boolean,
    closeDeviceWifi: suspend () -> Boolean,
    verifySteZero: suspend () -> Boolean,
): Boolean {
    // Shut only runs when W went out, otherwise this step counts as restored.
    var cancellationRestoredAll = if (wSent) shut() else true
    // Network resources are always closed, whatever shut returned.
    closeNetworkResources()
    // Pollution is checked after the close, so a polluted session never reaches the radio-restore
    // steps.
    if (sessionPolluted()) {
        invalidatePollutedSession()
        return false
    }
    val restoreState = when {
        !wifiOpened -> cancellationRestoredAll
        else -> {
            // Wi-Fi is closed even when shut failed, and the result keeps that failure.
            cancellationRestoredAll =
                closeDeviceWifi() && cancellationRestoredAll
            // Checked again because closing Wi-Fi can pollute the session.
            if (sessionPolluted()) {
                invalidatePollutedSession()
                return false
            }
            // STE is verified only after the device Wi-Fi was closed.
            verifySteZero() && cancellationRestoredAll
        }
    }
    return restoreState
}
