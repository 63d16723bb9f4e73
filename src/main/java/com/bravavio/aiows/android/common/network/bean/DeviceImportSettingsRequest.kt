/*
 * Requires device_id and all three import settings, none nullable and none defaulted.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeviceImportSettingsRequest(
    val device_id: Int,
    val automatic_import_enabled: Boolean,
    val import_processing: String,
    val delete_after_import: Boolean
)
