/*
 * Suspends until an in-flight device file scan finishes and returns its cache snapshot, which may
 * be null.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitInFlightDeviceFileScanSnapshot(
    deferred: CompletableDeferred<DeviceFileSyncManager.DeviceFileScanCache?>
): DeviceFileSyncManager.DeviceFileScanCache? {
    return deferred.await()
}
