/*
 * Holds the last_synced_at string carried in a device update response.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeviceUpdateData(
    val last_synced_at: String
)
