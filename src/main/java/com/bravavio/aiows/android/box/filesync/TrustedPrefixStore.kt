package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.common.utils.LogRedact
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

/**
 * 设备端"可信已落盘前缀"+ 待验证候选 的轻量持久化存储。
 *
 * 语义定义:
 * - **trustedBytes**: 已经被断点续传逻辑相信、可以安全续传的连续前缀长度;
 * - **candidateBytes**: 候选增长长度,尚未通过连续性/完整性校验、不可续传。
 *
 * 这样断电/杀进程时, 仅 trustedBytes 这一段是安全续传依据。
 *
 * 这是续传协议"跨进程一致性"的关键:进程被杀 / 设备断电后,`.part` 实际字节数可能
 * 大于已校验前缀。如果续传直接信任文件大小,就会把未被 CRC 校验过的尾巴作为续传偏移,
 * 等同个端拼接,严重破坏数据一致性。
 *
 * 存储位置:`SharedPreferencesUtil.getTrustedPrefixBytes()` / `setTrustedPrefixBytes()` (JSON)
 */
object TrustedPrefixStore {

    private const val TAG = "TrustedPrefixStore"
    /**
     * This caps the persisted list. upsert evicts the least recently updated entries beyond it, so
     * old files lose their resume baseline.
     */
    private const val MAX_ENTRIES = 2000

    private val gson = Gson()

    data class Entry(
        /** 与 SyncedDeviceFileStore.buildKey 保持一致的 key */
        val key: String,
        /** 已确认可信的连续落盘前缀长度,续传 offset 基线 */
        val trustedBytes: Long,
        /** 最近一次更新的时间戳,用于 LRU 淘汰 */
        val updatedAt: Long,
        /** 候选增长长度;0 表示无候选。旧格式无此字段时 Gson 缺省解为 0 */
        val candidateBytes: Long = 0
    )

    fun buildKey(deviceMac: String, dir: String, fileName: String): String =
        SyncedDeviceFileStore.buildKey(deviceMac, dir, fileName)

    /**
     * 返回记录里原始的可信前缀字节数(**不**与文件大小取 min)。
     *
     * 生产路径请优先用 [trustedBytes] 或 [candidateBytes]。
     */
    fun rawTrustedBytes(entries: List<Entry>, key: String): Long =
        entries.firstOrNull { it.key == key }?.trustedBytes?.coerceAtLeast(0) ?: 0

    /**
     * 语义修复(纯函数,供 [trustedBytes] 与 promote 等共用):
     * 返回真正可安全续传的前缀字节数。**必须与实际落盘长度取 min**,避免
     *   (a) 文件被截断:recorded trusted > 实际长度,按实际字节续传偏移无效,拒绝;
     *   (b) 文件被重写:长度变小,trusted 自动 clamp。
     * 纯函数 — 不触发文件遍历、不触发 PRNG,单测方便。
     */
    fun effectiveTrustedBytes(recordedBytes: Long, actualFileLength: Long): Long =
        minOf(recordedBytes.coerceAtLeast(0), actualFileLength.coerceAtLeast(0))

    /**
     * 纯函数:在不可变列表上完成 entries 的 upsert + LRU 淘汰。
     * 提取出来即便于 I/O 单测(saveAll 是副作用),也避免生产代码重复"过滤同 key + 追加 + 按 updatedAt 淘汰"逻辑。
     */
    fun upsert(entries: List<Entry>, newEntry: Entry): List<Entry> {
        // Dropping any entry with the same key first keeps keys unique, so each firstOrNull lookup
        // sees one record per key.
        val filtered = entries.filter { it.key != newEntry.key }
        val updated = filtered + newEntry
        // Eviction only runs when the size is over the cap, sorting newest first by updatedAt.
        // Example: with 2001 entries, the one with the oldest updatedAt is dropped, and that can
        // be the new entry itself if its timestamp is older.
        return if (updated.size <= MAX_ENTRIES) updated
        else updated.sortedByDescending { it.updatedAt }.take(MAX_ENTRIES)
    }

    /**
     * 获取设备当前已登记的可续传字节数。
     * @param deviceMac      设备 MAC,一般传入当前连接设备 mac;
     *                       为空时视为未登记(返回 0),续传将从 0 开始。
     * @param actualFileLength 当前文件实际长度,用于 semantic clamp。
     */
    fun trustedBytes(deviceMac: String?, dir: String, fileName: String, actualFileLength: Long): Long {
        // With no device MAC there is no key, so resuming starts from 0.
        if (deviceMac.isNullOrEmpty()) return 0L
        // The raw value is clamped to the file length. Example: recorded 4096 with a 3000-byte
        // file gives 3000.
        val raw = rawTrustedBytes(loadAll(), buildKey(deviceMac, dir, fileName))
        return effectiveTrustedBytes(raw, actualFileLength)
    }

    /**
     * 纯函数:语义校验 + clamp 候选字节数。提取后终端测试便于覆盖边界,
     * 生产代码不重复"`if (candidate > 0 && trusted < candidate && file >= candidate)` 组合条件"。
     */
    fun effectiveCandidateBytes(trustedBytes: Long, candidateBytes: Long, actualFileLength: Long): Long =
        if (isCandidateValid(trustedBytes, candidateBytes, actualFileLength)) candidateBytes else 0L

    /**
     * 返回记录里标记的原始候选增长字节数。未登记返回 0。
     *
     * 不与 trusted 和实际文件长度校验;
     * 生产路径请优先用 [candidateBytes];直接用此接口前须保证与文件实际长度已独立校验。
     */
    fun rawCandidateBytes(entries: List<Entry>, key: String): Long =
        entries.firstOrNull { it.key == key }?.candidateBytes?.coerceAtLeast(0) ?: 0

    /**
     * 删除 [key] 对应的 entry,返回过滤后的新列表。
     * 纯函数,便于 [update] 零字节分支复用 + 终端测试直接覆盖,避免重复 [filter] 写两份 boilerplate。
     */
    fun removeKey(entries: List<Entry>, key: String): List<Entry> =
        entries.filter { it.key != key }

    /** 返回经语义校验的候选字节数;候选不合法或未登记时返回 0。 */
    fun candidateBytes(deviceMac: String?, dir: String, fileName: String, actualFileLength: Long): Long {
        if (deviceMac.isNullOrEmpty()) return 0L
        val entries = loadAll()
        val key = buildKey(deviceMac, dir, fileName)
        val trusted = rawTrustedBytes(entries, key)
        val candidate = rawCandidateBytes(entries, key)
        // A candidate only counts while trusted < candidate <= file length. Example: trusted 1000,
        // candidate 2000, file 1500 gives 0.
        return effectiveCandidateBytes(trusted, candidate, actualFileLength)
    }

    /**
     * 更新设备的可续传字节数。
     *
     * - [trustedBytes] ≤ 0:**移除该设备的 entry** 而非写入 `trustedBytes=0` 的占位 entry,
     *   避免残留无用 entry 占用 LRU 上限。
     * - [trustedBytes] > 0:替换 trusted 值,**同时清理任何待验证候选**(已提交的候选不应残留)。
     */
    @Synchronized
    fun update(deviceMac: String?, dir: String, fileName: String, trustedBytes: Long) {
        if (deviceMac.isNullOrEmpty()) return
        val key = buildKey(deviceMac, dir, fileName)
        // A trusted value of zero or less deletes the record instead of storing a placeholder that
        // would use up an LRU slot.
        if (trustedBytes <= 0L) {
            saveAll(removeKey(loadAll(), key))
            logSafe { Log.d(TAG, "可信前缀归零,移除记录: $key") }
            return
        }
        // The new Entry omits candidateBytes, so it defaults to 0 and any pending candidate is
        // cleared in the same write.
        saveAll(upsert(loadAll(), Entry(key, trustedBytes, System.currentTimeMillis())))
        logSafe { Log.d(TAG, "可信前缀推进到 ${trustedBytes}B(候选已清): $key") }
    }

    /**
     * 记录待验证候选增长字节数(不改 trusted)。接收前 N 字节 CRC 校验**通过**后调用;
     * 若校验失败,上游应调用 [clearCandidatePreservingTrusted] 而非此方法。
     *
     * **语义硬校验**: 记录前再次断言 `trusted < candidate <= fileLen`,
     * 拒绝记录不合法的候选。
     *
     * @return true = 成功记录;false = 语义不合法,候选未写入。(生产路径可用此感知异常)
     */
    @Synchronized
    fun markCandidate(
        deviceMac: String?, dir: String, fileName: String,
        candidateBytes: Long, actualFileLength: Long
    ): Boolean {
        if (deviceMac.isNullOrEmpty()) return false
        val key = buildKey(deviceMac, dir, fileName)
        val entries = loadAll()
        // 取原始 trusted(不 clamp),由 isCandidateValid 与实际文件长度一并校验。
        val trusted = rawTrustedBytes(entries, key)
        // This is validated against the unclamped trusted value, so a recorded trusted larger than
        // the file also rejects the candidate.
        if (!isCandidateValid(trusted, candidateBytes, actualFileLength)) {
            logSafe { Log.w(TAG, "候选不合法,拒绝记录(trusted=$trusted candidate=$candidateBytes len=$actualFileLength): $key") }
            return false
        }
        // trusted 保持不变,仅写入候选字段;两字段必须同一原子化 Entry 写入,不能用 update+markCandidate 两步。
        saveAll(upsert(entries, Entry(key, trusted, System.currentTimeMillis(), candidateBytes)))
        logSafe { Log.d(TAG, "记录待验证候选 ${candidateBytes}B(trusted 保持 ${trusted}B): $key") }
        return true
    }

    /**
     * 把候选转正为可信前缀: `trusted = candidate; candidate = 0`。CRC 校验通过后的下一步。
     *
     * **CAS 语义**: 仅当当前 candidate 等于 [expectedCandidate] 时才转正。
     *
     * @return true = CAS 成功并转正 trusted;false = expectedCandidate 已不匹配,未做任何修改。
     */
    @Synchronized
    fun promoteCandidate(deviceMac: String?, dir: String, fileName: String, expectedCandidate: Long): Boolean {
        // A zero or negative expected value can never match a real candidate, so the call is
        // rejected early.
        if (deviceMac.isNullOrEmpty() || expectedCandidate <= 0L) return false
        val key = buildKey(deviceMac, dir, fileName)
        val entries = loadAll()
        val currentCandidate = rawCandidateBytes(entries, key)
        // The check-then-write runs under @Synchronized, so no other store call can change the
        // candidate in between.
        if (currentCandidate != expectedCandidate) {
            logSafe { Log.w(TAG, "候选转正 CAS 失败(期望 $expectedCandidate,实际 $currentCandidate): $key") }
            return false
        }
        // The candidate becomes the trusted value and the candidate is reset to the default 0.
        saveAll(upsert(entries, Entry(key, expectedCandidate, System.currentTimeMillis())))
        logSafe { Log.i(TAG, "候选转正为可信前缀 ${expectedCandidate}B: $key") }
        return true
    }

    /** 仅清除候选字段,保留 trusted。 */
    @Synchronized
    fun clearCandidatePreservingTrusted(deviceMac: String?, dir: String, fileName: String) {
        if (deviceMac.isNullOrEmpty()) return
        val key = buildKey(deviceMac, dir, fileName)
        val entries = loadAll()
        val trusted = rawTrustedBytes(entries, key)
        // With no candidate recorded, returning early avoids creating or refreshing an entry and
        // changing its LRU timestamp.
        if (rawCandidateBytes(entries, key) == 0L) return  // 本就没候选,免写占位 entry
        // With a candidate but no trusted prefix, clearing leaves nothing worth keeping, so the
        // entry is removed.
        if (trusted <= 0L) {
            // 清候选后既无 trusted 也无候选,结合 update(≤0) 的逻辑,直接移除 entry
            saveAll(removeKey(entries, key))
            logSafe { Log.d(TAG, "清候选且无可信前缀,移除记录: $key") }
            return
        }
        saveAll(upsert(entries, Entry(key, trusted, System.currentTimeMillis())))
        logSafe { Log.d(TAG, "清候选,保留可信前缀 ${trusted}B: $key") }
    }

    /**
     * 获取当前全部 entries 的只读快照。
     */
    @Synchronized
    fun snapshotEntries(): List<Entry> = loadAll()

    /**
     * 移除指定设备+文件的记录。
     */
    @Synchronized
    fun remove(deviceMac: String?, dir: String, fileName: String) {
        if (deviceMac.isNullOrEmpty()) return
        saveAll(removeKey(loadAll(), buildKey(deviceMac, dir, fileName)))
    }

    /**
     * 按预构造的 key 移除记录;空白 key 忽略。
     */
    @Synchronized
    fun removeByKey(key: String) {
        if (key.isBlank()) return
        saveAll(removeKey(loadAll(), key))
    }

    /**
     * 批量移除(一次性写入,避免 N 次加锁 IO)。
     * @return true = 写入成功;false = 写入失败。
     */
    @Synchronized
    fun removeByKeys(keys: Set<String>): Boolean {
        val before = loadAll()
        // Unknown keys are ignored. An empty set still rewrites the unchanged list.
        val after = before.filterNot { it.key in keys }
        return saveAll(after)  // IO 异常时 saveAll 返回 false
    }

    /** 清空全部记录。 */
    @Synchronized
    fun clear() { 
        // This bypasses saveAll and writes an empty string, which loadAll reads back as an empty
        // list.
        DeviceTransferLocalTestMode.writeCardMetadata("trusted_prefix_bytes", "") {
            SharedPreferencesUtil.trustedPrefixBytes = it
        }
    }

    /**
     * 候选不变量校验: `trustedBytes >= 0 && candidateBytes >= 0`,且:
     * - candidateBytes == 0(无待验证)合法当且仅当 `trustedBytes <= actualFileLength`(语义等同 trusted 自一致;
     *   trusted 比实际文件大是截断污染场景,必须拒绝);
     * - candidateBytes > 0 合法当且仅当 `trustedBytes < candidateBytes <= actualFileLength` (候选落盘后尾部必须比 trusted 大且确实存在)。
     */
    fun isCandidateValid(trustedBytes: Long, candidateBytes: Long, actualFileLength: Long): Boolean = when {
        trustedBytes < 0 || candidateBytes < 0 -> false
        // With no candidate, this only checks that trusted has not outgrown the truncated file.
        candidateBytes == 0L -> trustedBytes <= actualFileLength  // 无候选时只要求 trusted 不超过实际文件长度。
        else -> trustedBytes < candidateBytes && candidateBytes <= actualFileLength
    }

    /**
     * 日志调用安全壳:吞掉 Log.* 抛出的任何异常。
     */
    private inline fun logSafe(block: () -> Unit) {
        // Catching Throwable also lets logging work in JVM unit tests where android.util.Log is
        // not available.
        try { block() } catch (_: Throwable) { }
    }

    private fun loadAll(): List<Entry> {
        val json = DeviceTransferLocalTestMode.readCardMetadata(
            "trusted_prefix_bytes",
        ) { SharedPreferencesUtil.trustedPrefixBytes }
        // An empty or blank stored value means no records, so every file resumes from offset 0.
        if (json.isBlank()) return emptyList()
        return try {
            // Gson builds Entry reflectively, so fields missing from the JSON do not take Kotlin
            // defaults; a missing candidateBytes reads as 0.
            gson.fromJson<List<Entry>>(json, object : TypeToken<List<Entry>>() {}.type)
                ?: emptyList()
        } catch (e: Exception) {
            // 解析失败: 格式不匹配或损坏 → 视为空表,可信前缀从 0 重新累积
            logSafe {
                Log.w(TAG, "解析可信前缀登记表失败,按空处理: ${LogRedact.decodeFailure(e, Entry::class.java)}")
            }
            // Corrupt data is treated as empty, so every file restarts from 0 rather than resuming
            // from an unverified offset.
            emptyList()
        }
    }

    /** @return true = 序列化 + 写盘均成功; false = 任一步抛异常(JSON 序列化/SP I/O 失败) */
    private fun saveAll(entries: List<Entry>): Boolean {
        return try {
            // The whole list is rewritten on every save. Callers that load, modify and save hold
            // the object lock so concurrent writers do not lose each other's changes.
            val json = gson.toJson(entries)
            DeviceTransferLocalTestMode.writeCardMetadata(
                "trusted_prefix_bytes",
                json,
            ) { SharedPreferencesUtil.trustedPrefixBytes = it }
            // Callers other than removeByKeys ignore this result, so a failed write silently
            // leaves the previous table in place.
            true
        } catch (e: Exception) {
            logSafe { Log.w(TAG, "写入可信前缀登记表失败,忽略: ${e.message}") }
            false
        }
    }
}
