/*
 * Contract for an engine that starts a device file import for its own device type.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

interface DeviceFileImportEngine {
    val deviceType: DeviceType

    suspend fun start(request: DeviceFileImportRequest): DeviceImportStartResult
}

/**
 * Combines the source MAC, device directory and source file name into the synced-file store key.
 */
fun ImportedRecording.deviceFileKey(): String =
    SyncedDeviceFileStore.buildKey(
        sourceDevice.mac,
        deviceDir,
        sourceFileName,
    )
