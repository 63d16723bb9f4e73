package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.common.network.bean.DeviceItem

/**
 * Accepts only when the server device list holds exactly one record matching
 * the bound device's MAC and type, and that record carries the bound device id.
 */
object DeviceUnbindAdmission {

    fun matches(
        binding: DeviceBindingState,
        success: Boolean,
        devices: List<DeviceItem>?,
    ): Boolean {
        // A missing, zero or negative id, a failed request or a null list all reject.
        val deviceId = binding.deviceId ?: return false
        if (!success || deviceId <= 0 || devices == null) return false

        // MACs are normalized on both sides so format differences do not break the match; type
        // must match the API value too.
        val matches = devices.filter { item ->
            DeviceBindingState.normalizeMac(item.device_mac) ==
                DeviceBindingState.normalizeMac(binding.deviceMac) &&
                item.device_type == binding.deviceType.apiValue
        }

        // Zero or several matching records reject rather than choosing one.
        val matchedDevice = matches.singleOrNull() ?: return false
        return matchedDevice.device_id == deviceId
    }

}
