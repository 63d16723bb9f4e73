/*
 * Holds a device's runtime readings, each defaulting to null or false until known. It also decides
 * whether entering the page should query MR20 storage.
 */
package com.bravavio.aiows.android.box.device

data class DeviceRuntimeStatus(
    val identity: DeviceSessionIdentity? = null,
    val liveBatteryPercent: Int? = null,
    val storage: DeviceStorageStatus? = null,
    val timeSyncConfirmed: Boolean = false,
    val firmwareVersion: String? = null,
    val wifiFirmwareVersion: String? = null,
    val usbFileReadEnabled: Boolean? = null,
    val recordingMode: Mr20DeviceRecordingMode? = null,
    val cardRecordingMode: CardRecordingModeReading? = null,
    val cardModeFirmware: CardModeFirmwareReading? = null,
    val vadTimeoutSeconds: Int? = null,
)

/**
 * A query is needed only when connected and nothing is cached, so any cached storage status
 * suppresses it.
 */
fun shouldQueryMr20SpaceOnPageEntry(
    connected: Boolean,
    cached: DeviceStorageStatus?,
): Boolean = connected && cached == null
