/*
 * Keeps a cached file count for each (device MAC, directory) pair as one JSON list under a single
 * SharedPreferences key. Each writer loads the whole list, changes it in memory and saves it back;
 * writers are @Synchronized on the object so their read-modify-write cycles don't interleave,
 * while readCounts reads without the lock. Failed parsing reads as an empty list and failed saves
 * are ignored, so callers never see storage errors.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/** Persists per-device directory file counts in SharedPreferences. */
object DeviceFileDirectoryCountStore {

    private const val TAG = "DeviceFileDirCountStore"
    private const val KEY_ENTRIES = "device_file_directory_counts"
    /**
     * This cap covers all devices together; writeCount keeps the 200 most recently updated entries
     * and drops the rest.
     */
    private const val MAX_ENTRIES = 200

    private val gson = Gson()

    data class Entry(
        val deviceMac: String,
        val dir: String,
        val count: Int,
        val updatedAt: Long
    )

    fun readCounts(deviceMac: String?, dirs: List<String>): Map<String, Int> {
        if (deviceMac.isNullOrBlank()) return emptyMap()
        val requestedDirs = dirs.toSet()
        if (requestedDirs.isEmpty()) return emptyMap()

        // Requested dirs with no stored entry are missing from the map, not 0.
        return loadAll()
            .filter { it.deviceMac == deviceMac && it.dir in requestedDirs }
            .associate { it.dir to it.count.coerceAtLeast(0) }
    }

    @Synchronized
    fun writeCount(deviceMac: String?, dir: String, count: Int, now: Long = System.currentTimeMillis()) {
        if (deviceMac.isNullOrBlank() || dir.isBlank()) return

        // Dropping the old pair before appending keeps at most one entry per (mac, dir).
        val entries = loadAll()
            .filterNot { it.deviceMac == deviceMac && it.dir == dir }
            .plus(
                Entry(
                    deviceMac = deviceMac,
                    dir = dir,
                    count = count.coerceAtLeast(0),
                    updatedAt = now
                )
            )
            .sortedByDescending { it.updatedAt }
            .take(MAX_ENTRIES)

        saveAll(entries)
    }

    @Synchronized
    fun decrementCounts(
        deviceMac: String?,
        files: List<DeviceFileSyncManager.DeviceFile>,
        removeDeviceFile: Boolean,
        now: Long = System.currentTimeMillis()
    ) {
        // When removeDeviceFile is false, the stored counts stay as they are.
        if (deviceMac.isNullOrBlank() || files.isEmpty() || !removeDeviceFile) return

        val entries = applyDecrement(loadAll(), deviceMac, files, now)

        saveAll(entries)
    }

    /** Pure core of [decrementCounts]: per `(deviceMac,dir)` subtract one count per deleted file (floor 0). */
    internal fun applyDecrement(
        entries: List<Entry>,
        mac: String,
        files: List<DeviceFileSyncManager.DeviceFile>,
        now: Long,
    ): List<Entry> {
        // For example, files in dirs a, a, b give {a=2, b=1}; a stored count of 1 for a becomes
        // max(1-2, 0) = 0.
        val decrementByDir = files.groupingBy { it.dir }.eachCount()
        return entries.map { entry ->
            val dec = decrementByDir[entry.dir]
            // Only existing entries of this MAC change; no entry is created for an uncached dir,
            // so the list never grows here.
            if (entry.deviceMac == mac && dec != null) {
                entry.copy(
                    count = (entry.count - dec).coerceAtLeast(0),
                    updatedAt = now
                )
            } else {
                entry
            }
        }
    }

    @Synchronized
    fun clear(deviceMac: String? = null) {
        val normalizedMac = deviceMac?.takeIf { it.isNotBlank() }
        // A null or blank MAC removes the key, wiping every device's counts.
        if (normalizedMac == null) {
            SharedPreferencesUtil.removeKey(KEY_ENTRIES)
            return
        }
        saveAll(loadAll().filter { it.deviceMac != normalizedMac })
    }

    private fun loadAll(): List<Entry> {
        val json = SharedPreferencesUtil.getString(KEY_ENTRIES, "")
        if (json.isBlank()) return emptyList()
        return try {
            // orEmpty covers Gson returning null, for example for the JSON text null.
            gson.fromJson<List<Entry>>(json, object : TypeToken<List<Entry>>() {}.type).orEmpty()
        } catch (e: Exception) {
            // 日志做成 best-effort：不能让日志本身打断“解析失败按空处理”的降级语义。
            try {
                Log.w(TAG, "解析目录数量缓存失败,按空处理: ${LogRedact.decodeFailure(e, Entry::class.java)}")
            } catch (_: Throwable) {
            }
            emptyList()
        }
    }

    private fun saveAll(entries: List<Entry>) {
        try {
            SharedPreferencesUtil.putString(KEY_ENTRIES, gson.toJson(entries))
        } catch (e: Exception) {
            try {
                Log.w(TAG, "写入目录数量缓存失败,忽略: ${e.message}")
            } catch (_: Throwable) {
            }
        }
    }

}
