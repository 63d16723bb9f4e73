package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns an admission check for pairing; false refuses, true admits once the catalog is idle and
 * the file channel is free.
 */
internal fun newPairingCatalogAdmission(
    stillCurrent: () -> Boolean,
    catalogActive: () -> Boolean,
    fileChannelBusy: () -> Boolean,
    onWaiting: (Boolean) -> Unit
): suspend () -> Boolean {
    // Only the first call may wait for the catalog; later calls while it is active are refused.
    var waitStarted = false
    return {
        when {
            !stillCurrent() -> false
            !catalogActive() -> true
            waitStarted -> false
            else -> {
                waitStarted = true
                onWaiting(true)
                try {
                    // Polls every 50 ms for up to 3 seconds; a timeout yields null, which counts
                    // as refused.
                    withTimeoutOrNull(3_000L) {
                        while (stillCurrent() && catalogActive()) delay(50L)
                        stillCurrent() && !fileChannelBusy()
                    } == true
                } finally {
                    // Clears the waiting flag even on timeout or cancellation.
                    onWaiting(false)
                }
            }
        }
    }
}
