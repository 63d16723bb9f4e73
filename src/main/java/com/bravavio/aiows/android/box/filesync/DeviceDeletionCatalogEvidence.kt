/*
 * Groups the files from one device scan with the owner, device, session epoch, scan id and
 * directory they came from, plus whether the scan is complete.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

data class DeviceDeletionCatalogEvidence(
    val ownerFingerprint: String,
    val deviceType: DeviceType,
    val deviceMac: String,
    val sessionEpoch: Long,
    val scanId: String,
    val complete: Boolean,
    val directory: String,
    val files: List<DeviceDeletionTarget>,
)
