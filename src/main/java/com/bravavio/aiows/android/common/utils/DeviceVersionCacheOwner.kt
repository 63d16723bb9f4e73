/*
 * Decides whether a cached device version belongs to another device by comparing trimmed,
 * upper-cased addresses, so " ab " and "AB" match.
 */
package com.bravavio.aiows.android.common.utils

import java.util.Locale

object DeviceVersionCacheOwner {

    fun normalize(deviceAddress: String?): String? =
        deviceAddress?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.US)

    /**
     * 缓存 owner 丢失时保守失效。
     */
    fun shouldReset(storedOwner: String?, currentDeviceAddress: String?): Boolean {
        // With no current address nothing is reset; a missing or blank stored owner against a
        // present address does reset.
        val current = normalize(currentDeviceAddress) ?: return false
        return normalize(storedOwner) != current
    }
}
