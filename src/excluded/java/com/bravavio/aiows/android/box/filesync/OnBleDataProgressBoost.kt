/*
 * Turns a BLE data-progress event into a Wi-Fi boost request, either forced at once or after the
 * second flag or an automatic reservation allows it.
 */
package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException

internal suspend fun Mr20ImportTransportSelector.onBleDataProgressBoost(
    intent: Pair<Boolean, Boolean>,
    progress: Mr20BleDataProgress,
) {
    if (intent.first) {
        requestWifiBoost(progress.identity, progress.fileKey, true)
        return
    }
    // A failed reservation (other than cancellation) skips the boost.
    val reserved = try {
        intent.second || reserveAutomaticBoost(progress)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        false
    }
    if (!reserved) return
    // A failure in the reservation callback is swallowed, and the boost is still requested.
    runCatching {
        onAutomaticBoostReserved(progress, intent.second)
    }
    requestWifiBoost(progress.identity, progress.fileKey)
}
