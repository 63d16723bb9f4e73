/*
 * Holds another phone's reported connection to a device and checks whether it may be shown.
 */
package com.bravavio.aiows.android.box.device

import java.time.Instant

data class OtherPhoneConnectionHint(
    val deviceId: Int,
    val platform: String,
    val phoneModel: String?,
    val lastConfirmedAt: String,
    val validForSeconds: Int,
    @Transient val historical: Boolean = false
) {
    /**
     * With validForSeconds 60, elapsed 0 to 59999 ms passes; negative, later, or an unparsable
     * timestamp fails.
     */
    fun isUsable(expectedDeviceId: Int, elapsedMillis: Long): Boolean =
        deviceId == expectedDeviceId &&
            platform in setOf("android", "ios") &&
            validForSeconds in 1..120 &&
            elapsedMillis in 0L until validForSeconds * 1000L &&
            (phoneModel?.length ?: 0) <= 80 &&
            runCatching { Instant.parse(lastConfirmedAt) }.isSuccess
}
