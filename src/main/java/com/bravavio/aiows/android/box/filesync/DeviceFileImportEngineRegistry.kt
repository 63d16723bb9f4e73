/*
 * Looks up the import engine for a device type; construction fails on any non-recording or
 * duplicate type.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

class DeviceFileImportEngineRegistry(engines: List<DeviceFileImportEngine>) {
    private val byType: Map<DeviceType, DeviceFileImportEngine>

    init {
        require(engines.all { it.deviceType.isRecordingDevice })
        // Without this check, associateBy would silently keep only the last engine for a repeated
        // type.
        require(engines.map { it.deviceType }.distinct().size == engines.size)
        byType = engines.associateBy { it.deviceType }
    }

    fun engineFor(type: DeviceType): DeviceFileImportEngine? = byType[type]
}
