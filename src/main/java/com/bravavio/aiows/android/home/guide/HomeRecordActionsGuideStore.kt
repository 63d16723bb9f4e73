/*
 * Stores each owner's progress through a home-screen guide as enum names in a key-value store.
 * Each owner can have three keys: an unscoped legacy key, a key suffixed with the current scope
 * fingerprint, and a claim key that records which fingerprint adopted the legacy value. Reads take
 * the highest ordinal across keys. All writes go through mergeRemoteDisposition, which only moves
 * the state upward. markDisposition adds a generation check and a callback. clearForOwner bumps
 * the generation so that marks captured before a clear are rejected.
 */
package com.bravavio.aiows.android.home.guide

import android.util.Log
import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import com.bravavio.aiows.android.home.data.AccountReadGuideSync

/**
 * 首页「记录动作的方式」引导状态持久化。
 *
 * 存储抽象为 [Storage]，生产实现（见 [create]）委托到 [SharedPreferencesUtil]。
 *
 * 状态按 ownerId 隔离，且只沿 [HomeGuideDisposition] 的序号前进，不会回退。
 * [markDisposition] / [mergeRemoteDisposition] 写失败时返回 false，由调用方决定后续处理。
 * [clearForOwner] 会递增该 owner 的 cleanup generation，使携带旧 generation 的 [markDisposition] 失效。
 * [migrateLegacyPreference] 把旧的未分 scope 键中的状态迁移到该 owner 当前 scope 的键。
 */
class HomeRecordActionsGuideStore internal constructor(
    private val storage: Storage,
    private val scopeFingerprint: (String) -> String = AccountEpochGates::fingerprintFor,
    private val onLocalDisposition: (String, HomeGuideDisposition) -> Unit = { _, _ -> }
) {

    /** 最小键值存储抽象；生产适配器委托到 [SharedPreferencesUtil]。 */
    interface Storage {
        fun read(key: String): String?
        fun writeSync(key: String, value: String): Boolean
        fun removeSync(key: String): Boolean
    }

    // These counters are held only in memory, so a new instance starts every owner at 0. An owner
    // that has never been cleared also reads as 0.
    private val cleanupGenerations = mutableMapOf<String, Long>()

    @Synchronized
    fun generation(ownerId: String): Long = cleanupGenerations[ownerId] ?: 0L

    /** 取当前 scope 状态与旧本地键状态中序号较高者。 */
    fun dispositionOf(ownerId: String): HomeGuideDisposition? {
        if (ownerId.isBlank()) return null
        // Example: if the scoped key holds the second entry and the legacy key holds the first,
        // the second is returned. If both keys are absent or unreadable, the result is null.
        return listOfNotNull(cloudDispositionOf(ownerId), readDisposition(keyOf(ownerId)))
            .maxByOrNull { it.ordinal }
    }

    /** 仅读取当前 scope 指纹下的状态，不含旧本地键。 */
    fun cloudDispositionOf(ownerId: String): HomeGuideDisposition? {
        if (ownerId.isBlank()) return null
        return readDisposition(scopedKey(ownerId))
    }

    /** 当前 owner 在其 scope 指纹下的存储键。 */
    private fun scopedKey(ownerId: String): String {
        return cloudKeyOf(ownerId, scopeFingerprint(ownerId))
    }

    private fun readDisposition(key: String): HomeGuideDisposition? {
        // The production adapter also returns null for an empty stored string, so an empty value
        // behaves like an absent key.
        val raw = storage.read(key) ?: return null
        // 未知值按「未见」处理；下一次写入会用已知状态覆盖它。
        return HomeGuideDisposition.entries.find { it.name == raw } ?: run {
            logDebug("unknown disposition value, treated as unseen")
            null
        }
    }

    /**
     * 把 [disposition] 写入当前 scope（仅当它比已有状态更高时才实际写入），成功后以确认后的状态
     * 回调 onLocalDisposition。写失败返回 false。
     * [expectedGeneration] 非空时必须等于当前 cleanup generation，否则返回 false。
     */
    fun markDisposition(
        ownerId: String,
        disposition: HomeGuideDisposition,
        expectedGeneration: Long? = null,
    ): Boolean = synchronized(this) {
        // Callers capture generation(ownerId) before deferred work. If clearForOwner runs in
        // between, the counter is now one higher and the stale mark is dropped.
        if (expectedGeneration != null && expectedGeneration != generation(ownerId)) return false
        if (!mergeRemoteDisposition(ownerId, disposition)) return false
        // The callback receives the re-read scoped value. This can be higher than the requested
        // disposition when a higher state was already stored. The callback runs while the monitor
        // is still held.
        cloudDispositionOf(ownerId)?.let { confirmed ->
            onLocalDisposition(ownerId, confirmed)
        }
        return true
    }

    /**
     * 仅当 [disposition] 比当前 scope 状态更高时写入。
     * [allowed] 返回 false 或 ownerId 为空时不写入并返回 false；写失败返回 false。
     */
    fun mergeRemoteDisposition(
        ownerId: String,
        disposition: HomeGuideDisposition,
        allowed: () -> Boolean = { true },
    ): Boolean = synchronized(this) {
        if (!allowed() || ownerId.isBlank()) return false
        val current = cloudDispositionOf(ownerId)
        // An equal or lower incoming state writes nothing and still returns true, so a repeated
        // mark succeeds.
        if (current == null || current.ordinal < disposition.ordinal) {
            return storage.writeSync(scopedKey(ownerId), disposition.name)
        }
        return true
    }

    /**
     * 把旧键中的状态迁移到当前 scope。旧键无值时直接返回 true。
     * [allowed] 返回 false 或 ownerId 为空时跳过并返回 false。
     */
    fun migrateLegacyPreference(
        ownerId: String,
        allowed: () -> Boolean,
    ): Boolean = synchronized(this) {
        if (!allowed() || ownerId.isBlank()) return false
        // A missing or unrecognized legacy value counts as nothing to migrate. The legacy key is
        // never removed here, so dispositionOf keeps reading it.
        val legacyRead = readDisposition(keyOf(ownerId)) ?: return true
        val fingerprint = scopeFingerprint(ownerId)
        val legacyClaimKey = legacyClaimKeyOf(ownerId)
        // The old value has no scope fingerprint, so the first migration claims the
        // current scope; once claimed, a different scope cannot take it over.
        val claimed = storage.read(legacyClaimKey)
        // Example: if the claim holds fingerprint A and the current fingerprint is B, this returns
        // false and the legacy value is never copied into B's scoped key.
        if (claimed != null && claimed != fingerprint) return false
        // The claim is written before the merge. If the merge then fails, the claim remains, and a
        // retry from the same fingerprint passes the check above.
        if (claimed == null && !storage.writeSync(legacyClaimKey, fingerprint)) return false
        return mergeRemoteDisposition(ownerId, legacyRead, allowed)
    }

    /**
     * 清除该 owner 的 scope 键、旧键与迁移 claim，并递增其 cleanup generation。
     */
    @Synchronized
    fun clearForOwner(ownerId: String): Boolean {
        if (ownerId.isBlank()) return false
        // The generation is bumped before any removal, so stale marks are invalidated even if a
        // removal below fails.
        cleanupGenerations[ownerId] = generation(ownerId) + 1L
        val cloudRemoved = storage.removeSync(scopedKey(ownerId))
        val holdRemoved = storage.removeSync(keyOf(ownerId))
        val legacyClaimRemoved = storage.removeSync(legacyClaimKeyOf(ownerId))
        // All three removals are attempted regardless of earlier failures. The result is true only
        // if every one succeeded.
        return cloudRemoved && holdRemoved && legacyClaimRemoved
    }

    private fun logDebug(message: String) {
        // Any exception thrown by logging is swallowed, so a log failure cannot break a read.
        runCatching { Log.d(TAG, message) }
    }

    companion object {
        private const val TAG = "HomeGuideStore"
        /**
         * Every key form starts from this prefix. For owner u1 that gives the prefix followed by
         * u1, u1_scope_ plus the fingerprint, and u1_legacy_migration_scope. Changing it orphans
         * existing stored state.
         */
        const val KEY_PREFIX = "home_record_actions_guide_v1_"

        fun keyOf(ownerId: String): String = KEY_PREFIX + ownerId

        // 旧键迁移时记录所 claim 的 scope 指纹。
        private fun legacyClaimKeyOf(ownerId: String): String =
            "${keyOf(ownerId)}_legacy_migration_scope"

        // 按 scope 指纹隔离的状态键。
        internal fun cloudKeyOf(ownerId: String, fingerprint: String): String =
            "${keyOf(ownerId)}_scope_$fingerprint"

        @Volatile
        private var instance: HomeRecordActionsGuideStore? = null

        fun get(): HomeRecordActionsGuideStore =
            instance ?: synchronized(this) { instance ?: create().also { instance = it } }

        /**
         * In production, each confirmed local disposition is forwarded to AccountReadGuideSync.
         */
        private fun create(): HomeRecordActionsGuideStore =
            HomeRecordActionsGuideStore(
                object : Storage {
                    override fun read(key: String): String? =
                        SharedPreferencesUtil.getString(key, "").takeIf { it.isNotEmpty() }
                    override fun writeSync(key: String, value: String): Boolean =
                        SharedPreferencesUtil.putStringSync(key, value)
                    override fun removeSync(key: String): Boolean =
                        SharedPreferencesUtil.removeKeySync(key)
                },
                onLocalDisposition = { ownerId, disposition ->
                    AccountReadGuideSync.get(HeraApp.instance)
                        .onGuideDisposition(ownerId, disposition)
                },
            )
    }
}
