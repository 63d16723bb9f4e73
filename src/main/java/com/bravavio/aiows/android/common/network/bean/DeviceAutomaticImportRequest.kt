/*
 * Pairs a device id with the on/off value for automatic import.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeviceAutomaticImportRequest(
    val device_id: Int,
    val automatic_import_enabled: Boolean
)
