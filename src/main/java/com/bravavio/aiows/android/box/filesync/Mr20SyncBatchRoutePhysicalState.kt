/*
 * Pairs a device file key with its freshly read remote state for decide.
 */
package com.bravavio.aiows.android.box.filesync

data class Mr20SyncBatchRoutePhysicalState(
    val deviceFileKey: String,
    val state: DeviceFileRemoteState,
)
