/*
 * Result of a device update, where data and error may both be null.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeviceUpdateResponse(
    val success: Boolean,
    val data: DeviceUpdateData? = null,
    val error: ErrorDetail? = null
)
