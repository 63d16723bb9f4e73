package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

/**
 * Advances only while BLE delivery is current and the network has not been lost.
 * Returns the completed result, or null once polling stops.
 */
internal suspend fun pollWifiResult(
    admitted: () -> Boolean,
    source: Mr20LiveBleSource,
    ownerCurrent: () -> Boolean,
    control: Mr20WifiControl,
    lost: AtomicBoolean,
    pending: Deferred<Mr20WifiNetworkResult>,
    pollMs: Long,
): Mr20WifiNetworkResult? {
    // The BLE check runs before the lost flag on every pass, so a stale owner or revoked admission
    // ends polling even when the network is still up.
    while (
        prepareMr20WifiWhileBleReceivesCurrent(
            admitted = admitted,
            source = source,
            ownerCurrent = ownerCurrent,
            control = control,
        ) && !lost.get()
    ) {
        // Checking isCompleted first keeps await from suspending, so each pass stays bounded by
        // pollMs.
        pending.takeIf(Deferred<Mr20WifiNetworkResult>::isCompleted)?.let { return it.await() }
        delay(pollMs)
    }
    return null
}
