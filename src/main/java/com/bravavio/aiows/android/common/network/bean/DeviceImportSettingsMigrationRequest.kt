/*
 * Only device_id is required; each import setting is nullable and defaults to null.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeviceImportSettingsMigrationRequest(
    val device_id: Int,
    val automatic_import_enabled: Boolean? = null,
    val import_processing: String? = null,
    val delete_after_import: Boolean? = null
)
