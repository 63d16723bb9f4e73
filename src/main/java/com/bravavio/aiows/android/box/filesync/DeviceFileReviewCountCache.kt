/*
 * Keeps one device's review count in shared preferences as a single slot holding the MAC, count,
 * write time and schema. write stores the slot, or clears it for a count of zero or less. read
 * returns a snapshot only when the MAC and schema match, the count is positive and the entry is no
 * older than TTL_MS. clear empties the slot, optionally only when it belongs to the given MAC.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

object DeviceFileReviewCountCache {
    private const val KEY_DEVICE_MAC = "device_file_review_count_device_mac"
    private const val KEY_COUNT = "device_file_review_count"
    private const val KEY_VERIFIED_AT = "device_file_review_count_verified_at"
    private const val KEY_SCHEMA = "device_file_review_count_schema"
    // schema 不符的缓存在读取时丢弃。
    private const val SCHEMA = 2
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val TTL_MS = 7L * 24L * 60L * 60L * 1000L

    data class Snapshot(
        val deviceMac: String,
        val count: Int,
        val verifiedAt: Long,
    )

    /**
     * A null or blank MAC returns null. An entry exactly TTL_MS old still counts as fresh, and one
     * millisecond more returns null.
     */
    fun read(
        deviceMac: String?,
        now: Long = System.currentTimeMillis(),
    ): Snapshot? {
        val mac = deviceMac.orEmpty().takeIf { it.isNotBlank() } ?: return null
        if (SharedPreferencesUtil.getString(KEY_DEVICE_MAC, "") != mac) return null
        if (SharedPreferencesUtil.getInt(KEY_SCHEMA, 0) != SCHEMA) return null
        val count = SharedPreferencesUtil.getInt(KEY_COUNT, 0)
        /**
         * A missing count reads as the default 0 and is treated the same as no cache.
         */
        if (count <= 0) return null
        val verifiedAt = SharedPreferencesUtil.getLong(KEY_VERIFIED_AT, 0L)
        if (verifiedAt <= 0L || now - verifiedAt > TTL_MS) return null
        return Snapshot(mac, count, verifiedAt)
    }

    fun write(
        deviceMac: String?,
        count: Int,
        now: Long = System.currentTimeMillis(),
    ) {
        val mac = deviceMac.orEmpty().takeIf { it.isNotBlank() } ?: return
        // A zero or negative count clears the slot only if it holds this MAC, so it leaves another
        // device's stored count intact.
        if (count <= 0) {
            clear(mac)
            return
        }
        // There is a single slot, so writing for a new MAC replaces the previous device's entry.
        SharedPreferencesUtil.putString(KEY_DEVICE_MAC, mac)
        SharedPreferencesUtil.putInt(KEY_COUNT, count)
        SharedPreferencesUtil.putLong(KEY_VERIFIED_AT, now)
        SharedPreferencesUtil.putInt(KEY_SCHEMA, SCHEMA)
    }

    fun clear(deviceMac: String? = null) {
        val mac = deviceMac.orEmpty().takeIf { it.isNotBlank() }
        // With a MAC given, clearing is skipped when the slot belongs to another device. With a
        // null or blank MAC, the slot is cleared whatever it holds.
        if (mac != null && SharedPreferencesUtil.getString(KEY_DEVICE_MAC, "") != mac) return
        SharedPreferencesUtil.removeKey(KEY_DEVICE_MAC)
        SharedPreferencesUtil.removeKey(KEY_COUNT)
        SharedPreferencesUtil.removeKey(KEY_VERIFIED_AT)
        SharedPreferencesUtil.removeKey(KEY_SCHEMA)
    }
}
