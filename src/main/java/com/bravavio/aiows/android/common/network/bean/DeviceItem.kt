package com.bravavio.aiows.android.common.network.bean

import com.google.gson.JsonElement

/**
 * Device list item
 */
data class DeviceItem(
    val device_id: Int? = null,
    val device_type: Int,
    val device_mac: String,
    val device_name: String,
    val device_key: String, // Device secret key
    val device_battery: Int? = null,
    val device_firmware_ver: String? = null,
    val device_wifi_ver: String? = null,  // WiFi firmware version
    val model: String? = null,
    val automatic_import_enabled: JsonElement? = null,
    val import_processing: JsonElement? = null,
    val delete_after_import: JsonElement? = null
)
