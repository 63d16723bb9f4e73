/*
 * Reads cached eligibility facts for a target from the catalog snapshot store, keyed by its device
 * MAC.
 */
package com.bravavio.aiows.android.box.filesync

private suspend fun DeviceDeletionCoordinator.readTargetFacts(
    target: DeviceDeletionTarget
): DeviceFileEligibility.Facts? = DeviceFileCatalogSnapshotStore.readFacts(context, target.deviceMac)
