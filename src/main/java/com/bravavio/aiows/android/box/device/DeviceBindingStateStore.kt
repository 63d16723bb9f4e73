/*
 * Persists per-user, per-device binding records as JSON strings in a key-value storage, under keys
 * built from the user id and normalized MAC. Every read goes through decode, which turns schema 1
 * records into the current type, reports undecodable text once, and treats it as absent. Several
 * readers write back the re-serialized form when it differs from disk. Compare-and-set writers
 * locate a record by comparing its decoded content with an expected state. Nearly all record
 * access holds the instance lock, and fromContext hands out one shared instance per process.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.common.utils.LogRedact

class DeviceBindingStateStore internal constructor(
    private val storage: DeviceBindingStateStorage,
    private val gson: Gson = Gson(),
    private val onUnreadable: (key: String, reason: String) -> Unit = { _, _ -> },
) {
    // 同一条无法识别的记录只上报一次
    private val reportedUnreadable = HashSet<String>()

    @Synchronized
    operator fun get(userId: String, mac: String): DeviceBindingState? {
        val key = recordKey(userId, mac)
        val raw = storage.read(key) ?: return null
        val state = decode(key, raw) ?: return null
        // v1 记录首次读取时同步升级：把磁盘上的内容覆盖成 v2，以后这条记录不再依赖迁移代码
        if (state.schemaVersion == 2) {
            val next = gson.toJson(state)
            if (raw != next) storage.write(key, next)
        }
        return state
    }

    @Synchronized
    fun put(state: DeviceBindingState): Boolean =
        storage.write(recordKey(state.userId, state.deviceMac), gson.toJson(state))

    // 只读：解码但不回写升级后的内容
    @Synchronized
    internal fun peek(userId: String, mac: String): DeviceBindingState? {
        val key = recordKey(userId, mac)
        return storage.read(key)?.let { decode(key, it) }
    }

    // 只认规范 key 且 MAC 一致、已绑定的 MR20 记录，并且账号指纹须与调用方给的一致；多条命中视为没有
    @Synchronized
    internal fun peekBoundForOwner(mac: String, ownerFingerprint: String, apiBaseUrl: String): DeviceBindingState? =
        storage.readAll()
            .mapNotNull { (key, raw) ->
                if (!key.endsWith("|" + DeviceBindingState.normalizeMac(mac))) return@mapNotNull null
                val state = decode(key, raw) ?: return@mapNotNull null
                // Rejects records stored under a key that does not belong to the user id inside
                // them.
                if (key != recordKey(state.userId, mac)) return@mapNotNull null
                if (!state.deviceMac.equals(mac, ignoreCase = true)) return@mapNotNull null
                if (state.deviceType != DeviceType.MR20 ||
                    state.phase != DeviceBindingPhase.BOUND ||
                    state.desiredState != DeviceBindingDesiredState.BOUND
                ) return@mapNotNull null
                if (AccountEpochGate.fingerprintOf(apiBaseUrl, state.userId) != ownerFingerprint) return@mapNotNull null
                state
            }
            .singleOrNull()

    // A compare-and-set: require throws IllegalArgumentException if the user or MAC differs, and
    // the write goes only to a key whose stored text still decodes equal to expected.
    fun replaceIfUnchanged(expected: DeviceBindingState, next: DeviceBindingState): Boolean = synchronized(this) {
        require(
            expected.userId == next.userId &&
                DeviceBindingState.normalizeMac(expected.deviceMac) == DeviceBindingState.normalizeMac(next.deviceMac)
        )
        val key = keyForExpected(expected) ?: return false
        storage.write(key, gson.toJson(next))
    }

    // 读旧身份、确认新钥匙归属、写入新身份在同一把锁内完成；确认之后再核对一次旧记录没被改动
    @Synchronized
    internal fun adoptExistingProBinding(
        expected: DeviceBindingState,
        next: DeviceBindingState,
        expectedKey: String?,
        currentKey: () -> String?,
        installConfirmedKey: () -> Boolean,
    ): Boolean {
        // Steps run in this order: find the stored record, check the current key, install the new
        // key, then look the record up again. If installConfirmedKey returns true but the record
        // changed meanwhile, false is returned with nothing written.
        val key = keyForExpected(expected) ?: return false
        if (currentKey() != expectedKey) return false
        if (installConfirmedKey() && keyForExpected(expected) == key) {
            return storage.write(key, gson.toJson(next))
        }
        return false
    }

    fun rejectDeviceKey(
        attempt: DeviceBindingKeyAttempt,
        now: Long,
    ): DeviceBindingState? = synchronized(this) {
        // Goes through get, so a schema upgrade may be written first; a missing record returns
        // null.
        val current = this[attempt.userId, attempt.deviceMac] ?: return null
        // The reducer's result is returned only if put reports a successful write; otherwise null.
        DeviceBindingReducer.deviceKeyRejected(current, attempt, now)?.takeIf(::put)
    }

    @Synchronized
    fun remove(userId: String, mac: String): Boolean = storage.remove(recordKey(userId, mac))

    fun removeIfUnchanged(expected: DeviceBindingState): Boolean = synchronized(this) {
        // Removes nothing unless the stored content still decodes equal to expected.
        val key = keyForExpected(expected) ?: return false
        storage.remove(key)
    }

    @Synchronized
    fun getUnbind(userId: String, mac: String, deviceId: Int?, type: DeviceType): DeviceBindingState? =
        getAll(userId).singleOrNull {
            it.accountUnbindPending && it.deviceId == deviceId && it.deviceType == type &&
                DeviceBindingState.normalizeMac(it.deviceMac) == DeviceBindingState.normalizeMac(mac)
        }

    // 把待解绑的旧记录归档到独立键下，同时用 next 覆盖原记录，两者一次写入
    @Synchronized
    fun archiveUnbindAndReplace(expected: DeviceBindingState, next: DeviceBindingState): Boolean {
        if (!expected.accountUnbindPending) return false
        // deviceId must be non-null and above zero, because it forms part of the archive key.
        expected.deviceId?.takeIf { it > 0 } ?: return false
        // get may rewrite the live record in upgraded form before comparing it with expected.
        return if (
            next.userId == expected.userId &&
            DeviceBindingState.normalizeMac(next.deviceMac) == DeviceBindingState.normalizeMac(expected.deviceMac) &&
            get(expected.userId, expected.deviceMac) == expected
        ) storage.writeAll(
            mapOf(
                "${recordKey(expected.userId, expected.deviceMac)}#unbind_${expected.deviceType.apiValue}_${expected.deviceId}" to gson.toJson(expected),
                recordKey(expected.userId, expected.deviceMac) to gson.toJson(next),
            ),
        ) else false
    }

    @Synchronized
    fun removeAll(userId: String): Boolean {
        val all = storage.readAll()
        // map is not lazy, so every removal is attempted before results are combined; an empty
        // match gives true.
        return all.keys.filter { it.startsWith(recordPrefix(userId)) }
            .map { storage.remove(it) }
            .all { it }
    }

    // 用存储里的当前原始文本重新解码并比较
    private fun keyForExpected(expected: DeviceBindingState): String? =
        storage.readAll().entries.firstOrNull { (key, raw) ->
            key.startsWith(recordPrefix(expected.userId)) && decode(key, raw) == expected
        }?.key

    // 解码后若序列化结果与磁盘不同就回写；相同的状态只保留一份
    @Synchronized
    fun getAll(userId: String): List<DeviceBindingState> {
        val all = storage.readAll()
        // distinct collapses equal states found under different keys, for example an archived copy
        // equal to the live record.
        return all.filterKeys { it.startsWith(recordPrefix(userId)) }
            .mapNotNull { (key, raw) ->
                decode(key, raw)?.also { state ->
                    val next = gson.toJson(state)
                    if (raw != next) storage.write(key, next)
                }
            }
            .distinct()
    }

    // 只要还有一条不是“已绑定”就算没确认干净；读不懂的记录也算未确认
    @Synchronized
    fun hasUnconfirmedBindings(userId: String): Boolean =
        storage.readAll().filterKeys { it.startsWith(recordPrefix(userId)) }.any { (key, raw) ->
            val state = decode(key, raw)
            // A record whose own userId differs from its key also counts as unconfirmed; a user
            // with no records yields false.
            state == null || state.userId != userId ||
                state.phase != DeviceBindingPhase.BOUND || state.desiredState != DeviceBindingDesiredState.BOUND
        }

    @Synchronized
    fun hasInFlight(userId: String, excludingMac: String? = null): Boolean {
        val excluding = excludingMac?.let(DeviceBindingState::normalizeMac)
        // getAll may write back re-serialized records as a side effect of this check.
        return getAll(userId).any { it.isPending && (excluding == null || DeviceBindingState.normalizeMac(it.deviceMac) != excluding) }
    }

    @Synchronized
    fun hasInFlightForDevice(userId: String, mac: String): Boolean = this[userId, mac]?.isPending == true

    private fun decode(key: String, raw: String): DeviceBindingState? = runCatching {
        // Missing schemaVersion means 1; non-object JSON throws, and getOrElse turns that into a
        // report and null.
        val schemaVersion = JsonParser.parseString(raw)
            .asJsonObject.get("schemaVersion")?.asInt ?: 1
        when (schemaVersion) {
            1 -> gson.fromJson(raw, LegacyDeviceBindingStateV1::class.java).let { legacy ->
                DeviceBindingState(
                    userId = legacy.userId,
                    deviceMac = DeviceBindingState.normalizeMac(legacy.deviceMac),
                    deviceName = legacy.deviceName,
                    deviceType = DeviceType.HERA_CLIP,
                    bindingStrategy = DeviceBindingStrategy.DEVICE_THEN_SERVER,
                    phase = legacy.phase,
                    desiredState = legacy.desiredState,
                    bindOperationId = legacy.bindOperationId,
                    deviceId = legacy.deviceId,
                    lastErrorCode = legacy.lastErrorCode,
                    updatedAt = legacy.updatedAt,
                )
            }
            2 -> gson.fromJson(raw, DeviceBindingState::class.java)?.also { reportBrokenInvariants(key, raw, it) }
            // 认不出的版本不解码，当作没有记录
            else -> {
                reportUnreadable(key, raw) { "不认识的 schemaVersion=$schemaVersion" }
                null
            }
        }
    }.getOrElse {
        reportUnreadable(key, raw) { LogRedact.decodeFailure(it, *SCHEMA) }
        null
    }

    // 结构能解析但不满足构造约束时照常返回，只上报
    private fun reportBrokenInvariants(key: String, raw: String, state: DeviceBindingState) {
        // copy() runs the primary constructor, so any checks in it are applied to the decoded
        // values.
        runCatching { state.copy() }.onFailure { cause ->
            reportUnreadable(key, raw) { "不满足构造约束（仍照常返回）: ${LogRedact.decodeFailure(cause)}" }
        }
    }

    private fun reportUnreadable(key: String, raw: String, reason: () -> String) {
        // The reason is built only when the entry is new, so repeated reads of the same bad text
        // stay quiet.
        if (!reportedUnreadable.add("$key#${raw.hashCode()}")) return
        // 上报回调抛出的异常不影响读路径
        runCatching { onUnreadable(key, reason()) }
    }

    // 把旧版待解绑集合按规范化 MAC 封存
    fun quarantineLegacyPending(macs: Set<String>): Boolean =
        storage.writeStringSet(
            KEY_LEGACY_PENDING_UNBIND_QUARANTINE,
            macs.mapTo(mutableSetOf(), DeviceBindingState::normalizeMac),
        )

    // Not synchronized: removeLegacyQuarantine reads this set, drops the normalized MAC and writes
    // the result back.
    fun legacyPendingQuarantine(): Set<String> =
        storage.readStringSet(KEY_LEGACY_PENDING_UNBIND_QUARANTINE)

    fun removeLegacyQuarantine(mac: String): Boolean =
        storage.writeStringSet(
            KEY_LEGACY_PENDING_UNBIND_QUARANTINE,
            legacyPendingQuarantine() - DeviceBindingState.normalizeMac(mac),
        )

    private fun recordPrefix(userId: String): String =
        "state_${userId.length}_${userId}|"

    private fun recordKey(userId: String, mac: String): String =
        recordPrefix(userId) + DeviceBindingState.normalizeMac(mac)

    companion object {
        private const val TAG = "DeviceBindingStateStore"
        private const val PREFS_NAME = "device_binding_states"
        private const val KEY_LEGACY_PENDING_UNBIND_QUARANTINE = "legacy_pending_unbind_quarantine"

        // 进程级单例
        private var sharedInstance: DeviceBindingStateStore? = null

        @Synchronized
        fun fromContext(context: Context): DeviceBindingStateStore =
            sharedInstance ?: DeviceBindingStateStore(
                storage = SharedPreferencesDeviceBindingStateStorage(
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ),
                onUnreadable = { key, reason ->
                    Log.w(TAG, "绑定台账记录读不懂（${redactedKey(key)}）: $reason")
                },
            ).also { sharedInstance = it }

        // 键格式为 "state_<len>_<userId>|<mac>"；日志里只留脱敏后的 userId 与 MAC
        internal fun redactedKey(key: String): String {
            // For "state_2_u1|<mac>" this yields "state_2_u1", then "2_u1", then "u1"; a key
            // without "|" gets an empty MAC.
            val userId = key.substringBeforeLast('|').substringAfter('_').substringAfter('_')
            return "user=${LogRedact.userId(userId)} mac=${LogRedact.mac(key.substringAfterLast('|', ""))}"
        }

        // 解码失败时交给 LogRedact 的候选类型
        private val SCHEMA = arrayOf(
            DeviceBindingState::class.java,
            LegacyDeviceBindingStateV1::class.java,
        )
    }
}
