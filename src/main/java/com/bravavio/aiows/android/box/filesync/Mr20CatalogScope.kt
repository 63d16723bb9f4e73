/*
 * Fixes the account, MR20 device and session that a catalog read belongs to, and builds request
 * identities from them.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceRef
import com.bravavio.aiows.android.box.device.DeviceType

data class Mr20CatalogScope(
    val accountEpoch: Long,
    val device: DeviceRef,
    val sessionEpoch: Long,
    val catalogRequestId: Long,
) {
    init {
        require(device.type == DeviceType.MR20)
        require(accountEpoch >= 0)
        require(sessionEpoch >= 0)
        // Zero epochs are accepted, but the catalog request id must be at least 1.
        require(catalogRequestId > 0)
    }

    /**
     * Copies the device's normalized MAC into the identity.
     */
    fun request(requestId: Long): Mr20CatalogRequestIdentity =
        Mr20CatalogRequestIdentity(
            accountEpoch = accountEpoch,
            deviceType = device.type,
            deviceMac = device.normalizedMac,
            sessionEpoch = sessionEpoch,
            requestId = requestId
        )
}
