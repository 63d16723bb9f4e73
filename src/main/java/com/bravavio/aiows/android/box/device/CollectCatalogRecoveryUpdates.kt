/*
 * Suspends while collecting catalog recovery updates, redrawing the device card for each emission.
 */
package com.bravavio.aiows.android.box.device

internal suspend fun collectCatalogRecoveryUpdates(activity: DeviceFileManagerActivity) {
    activity.coordinator.catalogRecoveryUpdates.collect(DeviceCardCollector(activity))
}
