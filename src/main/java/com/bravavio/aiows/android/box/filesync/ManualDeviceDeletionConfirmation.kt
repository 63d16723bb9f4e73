/*
 * Bundles device files chosen for manual deletion with their send scope and loss copies.
 */
package com.bravavio.aiows.android.box.filesync

internal data class ManualDeviceDeletionConfirmation(
    val scope: DeviceDeletionSendScope,
    val files: List<DeviceFileSyncManager.DeviceFile>,
    val lossCopies: Map<String, ManualDeviceLossCopy>,
)
