/*
 * Keeps a device's import settings as raw JSON, to be read through explicitImportBoolean and
 * explicitImportLocalOnly.
 */
package com.bravavio.aiows.android.common.network.bean

import com.google.gson.JsonElement

data class DeviceAutomaticImportData(
    val device_id: Int,
    val automatic_import_enabled: JsonElement?,
    val import_processing: JsonElement? = null,
    val delete_after_import: JsonElement? = null
)
