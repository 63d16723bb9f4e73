/*
 * Carries a device's reply to a clock sync; accepted is false unless set.
 */
package com.bravavio.aiows.android.common.network.bean

data class DeviceClockSyncAck(
    val accepted: Boolean = false,
    val clock_sync_id: String? = null,
    val device_id: Int? = null,
    val result: String? = null
)
