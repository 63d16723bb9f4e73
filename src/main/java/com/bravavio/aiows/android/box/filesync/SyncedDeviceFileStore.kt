/*
 * Keeps a persisted list of device files already pulled, keyed by device MAC, directory and file
 * name minus a trailing .mp3, so callers can skip transfers they have done and record first
 * successes. Every read parses the whole JSON list through loadAll, and every write serialises the
 * whole list back through saveAll. Between those two steps, the pure helpers upsert,
 * upsertIfAbsent, containsKey and findKey work on an in-memory list. The writers markSynced,
 * markSyncedIfNew and clear are @Synchronized on the object, so their read-modify-write cycles do
 * not interleave; the readers take no lock. recoverLegacyDeviceFileKey links this list to database
 * rows through a unique file-name match.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.db.dao.CardFileInfoEntityDao
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity

/**
 * 已拉取设备文件的本地登记表。
 *
 *   - 以「`${deviceMac}/${dir}/${recordingId}`」为主键登记已成功拉取的文件；
 *   - 拉取前调用 [filterUnsynced] 剔除已登记文件；
 *   - 以 [markSyncedIfNew] 做首次成功登记；[recoverLegacyDeviceFileKey] 从登记表反查恢复旧行 deviceFileKey。
 *
 * key 只含设备 MAC、设备目录与 recording_id，不含文件大小、时间戳等字段；
 * 含 deviceMac 前缀，不同设备的登记互不冲突。
 *
 * 整表经 [SharedPreferencesUtil] 以 JSON 读写；容量受 [MAX_ENTRIES] 约束，超出时丢弃最旧项。
 */
object SyncedDeviceFileStore {
    private const val TAG = "SyncedDeviceFileStore"

    /** 登记表最大条目数（按 syncedAt 倒序裁剪）。 */
    private const val MAX_ENTRIES = 2000

    private val gson = Gson()

    /** 登记表的一条记录。按 [key] 去重。 */
    data class Entry(
        val key: String,
        val deviceMac: String,
        val dir: String,
        val fileName: String,
        val syncedAt: Long
    )

    /** 读取整表；内容为空或解析失败时按空表处理。 */
    private fun loadAll(): List<Entry> {
        // The storage key and a lambda for the normal SharedPreferences read are handed to the
        // test-mode helper, which decides which source is actually read.
        val json = DeviceTransferLocalTestMode.readCardMetadata(
            key = "synced_device_files",
            normalRead = { SharedPreferencesUtil.syncedDeviceFiles }
        )
        // A blank value, which is what clear() writes, returns an empty list without invoking
        // Gson.
        if (json.isBlank()) return emptyList()
        return try {
            // Gson yields null for a JSON null literal, so the elvis keeps the result non-null;
            // the anonymous TypeToken subclass carries the generic List<Entry> type.
            gson.fromJson<List<Entry>>(json, object : TypeToken<List<Entry>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            // Logging has its own try so a failure in Log or the redaction helper cannot escape;
            // after a parse failure, the next markSynced persists a list holding only its new
            // entry, replacing the unreadable content.
            try {
                Log.w(TAG, "解析已同步登记表失败,按空处理: ${LogRedact.decodeFailure(e, Entry::class.java)}")
            } catch (ignored: Throwable) {
            }
            emptyList()
        }
    }

    /**
     * Returns false instead of throwing when serialisation or the write fails, so markSyncedIfNew
     * can report that nothing was persisted; markSynced ignores the result.
     */
    private fun saveAll(entries: List<Entry>): Boolean {
        return try {
            val json = gson.toJson(entries)
            DeviceTransferLocalTestMode.writeCardMetadata(
                key = "synced_device_files",
                value = json,
                normalWrite = { SharedPreferencesUtil.syncedDeviceFiles = it }
            )
            true
        } catch (e: Exception) {
            try {
                Log.w(TAG, "写入已同步登记表失败,忽略(下次重写): ${e.message}")
            } catch (ignored: Throwable) {
            }
            false
        }
    }

    /**
     * Only a trailing, lower-case .mp3 is stripped: "a.mp3" gives "a", "a.MP3" stays unchanged,
     * and "a.mp3" and "a" therefore map to the same key.
     */
    fun recordingId(fileName: String): String = fileName.removeSuffix(".mp3")

    /** 构造稳定登记 key：`${deviceMac}/${dir}/${recordingId}`。 */
    fun buildKey(deviceMac: String, dir: String, fileName: String): String =
        "$deviceMac/$dir/${recordingId(fileName)}"

    /** 给定登记表里该 key 是否已存在。 */
    fun containsKey(entries: List<Entry>, key: String): Boolean = entries.any { it.key == key }

    /** 给定登记表里该 MAC 和设备文件是否已有首次成功登记。 */
    fun isSynced(entries: List<Entry>, deviceMac: String?, file: DeviceFileSyncManager.DeviceFile): Boolean {
        // Without a MAC no key can be built, so the file counts as not synced.
        if (deviceMac.isNullOrEmpty()) return false
        return containsKey(entries, buildKey(deviceMac, file.dir, file.fileName))
    }

    /** 唯一 recordingId/fileName 的兼容 key；0 或多命中都返回 null。 */
    fun findKey(entries: List<Entry>, fileName: String): String? {
        val id = recordingId(fileName)
        // Recording ids are compared across every device and directory, and distinct collapses
        // repeated keys; for example, entries dev1/A/x and dev2/A/x both match "x.mp3", giving two
        // keys and therefore null.
        return entries.filter { recordingId(it.fileName) == id }
            .map { it.key }
            .distinct()
            .singleOrNull()
    }

    /** 把 [newEntry] 放入内存表（同 key 替换并追加到末尾），超出容量时按 syncedAt 倒序保留最新项。纯函数，不读写存储。 */
    fun upsert(entries: List<Entry>, newEntry: Entry): List<Entry> {
        // Dropping any same-key entry before appending keeps keys unique and moves a replaced
        // entry to the end.
        val updated = entries.filterNot { it.key == newEntry.key }.plus(newEntry)
        return if (updated.size > MAX_ENTRIES) {
            // With 2001 entries, the one with the smallest syncedAt is dropped, and the survivors
            // come back newest first rather than in insertion order.
            updated.sortedByDescending { it.syncedAt }.take(MAX_ENTRIES)
        } else updated
    }

    /** 首次遇到才插入，已有同 key 不覆盖。 */
    internal fun upsertIfAbsent(
        entries: List<Entry>,
        newEntry: Entry
    ): UpsertIfAbsentResult {
        // An existing key returns the same list untouched, with inserted false, so callers can
        // skip the write.
        if (containsKey(entries, newEntry.key)) {
            return UpsertIfAbsentResult(entries, inserted = false)
        }
        return UpsertIfAbsentResult(upsert(entries, newEntry), inserted = true)
    }

    /**
     * Pairs the possibly updated list with whether newEntry was actually added.
     */
    internal data class UpsertIfAbsentResult(
        val entries: List<Entry>,
        val inserted: Boolean
    )

    /** 剔除已登记文件，避免为已处理文件做无意义的传输。 */
    fun filterUnsynced(
        deviceMac: String?,
        files: List<DeviceFileSyncManager.DeviceFile>
    ): List<DeviceFileSyncManager.DeviceFile> {
        /**
         * With no MAC, every file is treated as unsynced and returned as is.
         */
        if (deviceMac.isNullOrEmpty()) return files
        /**
         * Loading once into a HashSet gives constant-time lookups per file instead of scanning the
         * list each time.
         */
        val keys = loadAll().mapTo(HashSet()) { it.key }
        return files.filterNot { keys.contains(buildKey(deviceMac, it.dir, it.fileName)) }
    }

    /** 一次性加载已登记 key 集合。 */
    fun buildSyncedKeySet(deviceMac: String?): Set<String> =
        if (deviceMac.isNullOrEmpty()) emptySet() else loadAll().mapTo(HashSet()) { it.key }

    /** 判断该文件是否已有首次成功登记。 */
    fun isSynced(deviceMac: String?, file: DeviceFileSyncManager.DeviceFile): Boolean =
        isSynced(loadAll(), deviceMac, file)

    /** 登记成功文件：追加或覆盖同 key 的一条记录。 */
    @Synchronized
    fun markSynced(deviceMac: String?, file: DeviceFileSyncManager.DeviceFile) {
        // A missing MAC only logs a token built without a MAC and writes nothing.
        if (deviceMac.isNullOrEmpty()) {
            try {
                Log.w(TAG, "deviceMac 为空,跳过登记: ${file.diagnosticFileToken(null)}")
            } catch (ignored: Throwable) {
            }
            return
        }
        // syncedAt is wall-clock time, which is the value upsert's trim orders by.
        val entry = Entry(
            key = buildKey(deviceMac, file.dir, file.fileName),
            deviceMac = deviceMac,
            dir = file.dir,
            fileName = file.fileName,
            syncedAt = System.currentTimeMillis()
        )
        // Unlike markSyncedIfNew, this overwrites an existing entry, refreshing its syncedAt and
        // moving it to the end; a failed save is only logged inside saveAll.
        saveAll(upsert(loadAll(), entry))
    }

    /** 仅当 key 尚未登记时写入；返回是否新插入并成功落盘。 */
    @Synchronized
    fun markSyncedIfNew(deviceMac: String?, file: DeviceFileSyncManager.DeviceFile): Boolean {
        if (deviceMac.isNullOrEmpty()) {
            try {
                Log.w(TAG, "deviceMac 为空,跳过首次登记: ${file.diagnosticFileToken(null)}")
            } catch (ignored: Throwable) {
            }
            return false
        }
        val entry = Entry(
            key = buildKey(deviceMac, file.dir, file.fileName),
            deviceMac = deviceMac,
            dir = file.dir,
            fileName = file.fileName,
            syncedAt = System.currentTimeMillis()
        )
        val result = upsertIfAbsent(loadAll(), entry)
        // True only when the key was new and saveAll succeeded; a duplicate key skips the write,
        // so repeat calls return false.
        val persisted = result.inserted && saveAll(result.entries)
        try {
            Log.d(TAG, "markSyncedIfNew=$persisted: ${entry.key}")
        } catch (ignored: Throwable) {
        }
        return persisted
    }

    /** 按 fileName 唯一反查登记表中的 key。 */
    fun findKeyByFileName(fileName: String): String? = findKey(loadAll(), fileName)

    /**
     * 为 deviceFileKey 缺失的旧行按 fileName 补写登记 key；拥有者不符或无唯一命中时返回 null，
     * 提交前在账号代际仍有效时再次确认 key 未变。
     */
    internal fun recoverLegacyDeviceFileKey(
        dao: CardFileInfoEntityDao,
        gate: AccountEpochGate,
        token: AccountEpochToken,
        expected: CardFileInfoEntity
    ): CardFileInfoEntity? {
        // A row whose owner fingerprint is set and differs from the token's is refused; a row with
        // a null fingerprint passes.
        if (
            expected.ownerFingerprint != null &&
            expected.ownerFingerprint != token.ownerFingerprint
        ) return null
        // Needs exactly one matching key; zero or several matches give null.
        val key = findKeyByFileName(expected.fileName) ?: return null
        // The DAO gets the key and a lambda that runs commit only inside gate.commitIfCurrent, and
        // only if a fresh lookup still yields the same key; the DAO's result is returned
        // unchanged.
        return dao.fillMissingLegacyDeviceFileKey(expected, key) { commit ->
            gate.commitIfCurrent(token) {
                // 再读一次登记表，登记已变化时不恢复
                if (findKeyByFileName(expected.fileName) == key) commit()
            }
        }
    }

    /** 清空登记表。 */
    @Synchronized
    fun clear() {
        // Stores an empty string rather than an empty JSON array; loadAll treats that blank value
        // as an empty list.
        DeviceTransferLocalTestMode.writeCardMetadata(
            key = "synced_device_files",
            value = "",
            normalWrite = { SharedPreferencesUtil.syncedDeviceFiles = it }
        )
    }
}
