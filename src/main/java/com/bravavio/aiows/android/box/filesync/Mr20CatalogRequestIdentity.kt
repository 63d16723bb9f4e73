/*
 * Holds the values that identify one catalog request, which sameRequest compares field by field.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType

data class Mr20CatalogRequestIdentity(
    val accountEpoch: Long,
    val deviceType: DeviceType,
    val deviceMac: String,
    val sessionEpoch: Long,
    val requestId: Long
) {

    fun sameRequest(other: Mr20CatalogRequestIdentity): Boolean {
        return accountEpoch == other.accountEpoch &&
            deviceType == other.deviceType &&
            deviceMac.equals(other.deviceMac, ignoreCase = true) &&
            sessionEpoch == other.sessionEpoch &&
            requestId == other.requestId
    }
}
