/*
 * Keeps one date-named directory cursor in shared preferences, tied to a device MAC and stamped
 * with the time it was written. Reading returns the cursor only when the stored MAC matches the
 * caller's and the stored name still passes the planner's date check. Each write replaces all
 * three keys, so only one device's cursor is held at a time. Clearing removes all three keys
 * together.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * 文件目录扫描缓存
 *
 * 只缓存设备目录游标，不缓存文件列表。
 */
object DeviceFileDirectoryCursorStore {

    private const val KEY_DEVICE_MAC = "device_file_directory_cursor_device_mac"
    private const val KEY_LATEST_DIR = "device_file_directory_cursor_latest_dir"
    private const val KEY_UPDATED_AT = "device_file_directory_cursor_updated_at"

    fun readLatestDir(
        deviceMac: String?,
    ): String? {
        // A null or blank MAC never yields a cursor.
        val normalizedDeviceMac = deviceMac?.takeIf { it.isNotBlank() } ?: return null
        val cachedDeviceMac = SharedPreferencesUtil.getString(KEY_DEVICE_MAC, "")
        // A cursor saved for a different device is treated as absent.
        if (cachedDeviceMac != normalizedDeviceMac) return null

        val cachedLatestDir = SharedPreferencesUtil.getString(KEY_LATEST_DIR, "")
        // The raw stored name is returned as written, so a dashed name stays dashed even though
        // the planner compares its compact key.
        if (DeviceFileDirectoryScanPlanner.normalizeDateDir(cachedLatestDir) == null) return null
        return cachedLatestDir
    }

    fun writeLatestDir(
        deviceMac: String?,
        latestDir: String?,
        now: Long = System.currentTimeMillis(),
    ) {
        val normalizedDeviceMac = deviceMac?.takeIf { it.isNotBlank() } ?: return
        // 保存原始目录名，只校验其为合法日期目录
        val normalizedLatestDir = latestDir?.takeIf {
            DeviceFileDirectoryScanPlanner.normalizeDateDir(it) != null
        } ?: return

        // The MAC, directory and timestamp are written together, overwriting any other device's
        // cursor.
        SharedPreferencesUtil.putString(KEY_DEVICE_MAC, normalizedDeviceMac)
        SharedPreferencesUtil.putString(KEY_LATEST_DIR, normalizedLatestDir)
        SharedPreferencesUtil.putLong(KEY_UPDATED_AT, now)
    }

    fun clear(deviceMac: String? = null) {
        val normalizedDeviceMac = deviceMac?.takeIf { it.isNotBlank() }
        val cachedDeviceMac = SharedPreferencesUtil.getString(KEY_DEVICE_MAC, "")
        // When a MAC is given, the cursor is cleared only if that device owns it; a null or blank
        // MAC clears it unconditionally.
        if (normalizedDeviceMac != null && cachedDeviceMac != normalizedDeviceMac) return

        SharedPreferencesUtil.removeKey(KEY_DEVICE_MAC)
        SharedPreferencesUtil.removeKey(KEY_LATEST_DIR)
        SharedPreferencesUtil.removeKey(KEY_UPDATED_AT)
    }
}
