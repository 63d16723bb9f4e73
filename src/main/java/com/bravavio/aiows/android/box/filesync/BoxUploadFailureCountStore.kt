/*
 * Persists per-recording upload failure counters in private SharedPreferences, keyed by the
 * recording id derived from the trimmed file name. It keeps a generic counter, a separate network
 * counter and the last failure kind. recordFailure bumps one counter and reports whether either
 * counter now maps to TERMINAL. markTerminal, rearmNetworkFailure and the clear methods adjust
 * those same keys. The writing methods lock on the object so read-then-write increments do not
 * interleave, while isTerminal and failureKind read without the lock. scopeKey is an unrelated
 * pure hash of a row's identity.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import com.bravavio.aiows.android.upload.BoxFailureAction
import com.bravavio.aiows.android.upload.UploadFailureKind
import com.bravavio.aiows.android.upload.UploadFailurePolicy
import java.security.MessageDigest

/**
 * 单条录音文件同步到服务端的“失败次数”持久化。
 */
object BoxUploadFailureCountStore {

    private const val TAG = "BoxUploadFailureCountStore"
    private const val PREF_NAME = "box_upload_failure_counts"
    private const val KEY_PREFIX = "count:"
    private const val NETWORK_PREFIX = "network-count:"
    private const val KIND_PREFIX = "kind:"


    /** 自增失败计数, 返回更新后的次数及下一步动作. */
    @Synchronized
    fun recordFailure(
        context: Context,
        fileName: String,
        networkFailure: Boolean = false,
        kind: UploadFailureKind = if (networkFailure) UploadFailureKind.NETWORK else UploadFailureKind.UNKNOWN,
    ): FailureProgress {
        val sp = context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val key = if (networkFailure) networkKey(fileName) else key(fileName)
        // A missing key reads as 0, so the first failure stores 1.
        val newCount = sp.getInt(key, 0) + 1
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value, so isTerminal below sees it.
        sp.edit().putInt(key, newCount).putString(kindKey(fileName), kind.name).apply()
        // The action checks both counters, not only the one just incremented. For example, a
        // network failure recorded after the generic counter is already terminal still returns
        // TERMINAL.
        return FailureProgress(
            count = newCount,
            action = if (isTerminal(context, fileName)) BoxFailureAction.TERMINAL else BoxFailureAction.RETRY,
        )
    }

    /**
     * The default threshold of 5 is the same value markTerminal writes into the generic counter.
     */
    fun nextAction(nextFailureCount: Int, threshold: Int = 5): BoxFailureAction {
        return UploadFailurePolicy.boxFailureAction(nextFailureCount, threshold)
    }


    /**
     * The two counters are compared to the threshold separately, never summed. For example,
     * generic 3 and network 3 are judged as 3 each.
     */
    fun isTerminal(context: Context, fileName: String): Boolean {
        val sp = context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val generic = sp.getInt(key(fileName), 0)
        val network = sp.getInt(networkKey(fileName), 0)
        return nextAction(generic) == BoxFailureAction.TERMINAL ||
            nextAction(network) == BoxFailureAction.TERMINAL
    }

    /** 强制标记为终态 (直接把计数设满). */
    @Synchronized
    fun markTerminal(
        context: Context,
        fileName: String,
        kind: UploadFailureKind = UploadFailureKind.UNKNOWN,
    ) {
        // The network counter is removed, so terminal state rests only on the generic counter.
        context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(key(fileName), 5)
            .remove(networkKey(fileName))
            .putString(kindKey(fileName), kind.name)
            .apply()
    }

    /** 清掉该文件的计数与错误类型. */
    @Synchronized
    fun clear(context: Context, fileName: String) {
        // Exceptions are logged and swallowed, so callers never see a failed clear.
        try {
            context.applicationContext
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(key(fileName))
                .remove(networkKey(fileName))
                .remove(kindKey(fileName))
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "clear failure count failed: ${e.message}")
        }
    }

    @Synchronized
    fun clearAll(context: Context) {
        try {
            context.applicationContext
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "clear all failure counts failed: ${e.message}")
        }
    }

    fun rearmNetworkFailure(context: Context, fileName: String): Boolean = synchronized(this) {
        val sp = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Returns false when there is no network failure to drop.
        if (sp.getInt(networkKey(fileName), 0) <= 0) return false
        // A generic count that is already terminal blocks re-arming, so the file stays terminal.
        if (nextAction(sp.getInt(key(fileName), 0)) == BoxFailureAction.TERMINAL) return false
        sp.edit().remove(networkKey(fileName)).apply()
        true
    }

    fun failureKind(context: Context, fileName: String): UploadFailureKind {
        val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing or unrecognised stored name falls back to UNKNOWN.
        return UploadFailureKind.entries.firstOrNull { it.name == prefs.getString(kindKey(fileName), null) }
            ?: UploadFailureKind.UNKNOWN
    }

    /**
     * All three key builders trim the name and use the same recording id. Names that differ only
     * by surrounding whitespace therefore share counters.
     */
    private fun key(fileName: String): String =
        "$KEY_PREFIX${SyncedDeviceFileStore.recordingId(fileName.trim())}"

    private fun networkKey(fileName: String): String =
        "$NETWORK_PREFIX${SyncedDeviceFileStore.recordingId(fileName.trim())}"

    private fun kindKey(fileName: String): String =
        "$KIND_PREFIX${SyncedDeviceFileStore.recordingId(fileName.trim())}"

    data class FailureProgress(val count: Int, val action: BoxFailureAction)

    /**
     * Falls back to mac|dir|recordingId when deviceFileKey is blank, and to currentOwner when the
     * row has no owner fingerprint. The fields are joined with NUL so adjacent values cannot run
     * together, then hashed with SHA-256.
     */
    fun scopeKey(row: CardFileInfoEntity, currentOwner: String?): String {
        val deviceFileKey = row.deviceFileKey?.takeIf { it.isNotBlank() } ?: listOf(
            row.deviceMac ?: "", row.deviceDir ?: "", row.recordingId ?: "",
        ).joinToString("|")
        val owner = row.ownerFingerprint?.takeIf { it.isNotBlank() } ?: currentOwner.orEmpty()
        val source = row.sourceDeviceType?.toString().orEmpty()
        val raw = listOf(owner, source, deviceFileKey, SyncedDeviceFileStore.recordingId(row.fileName.trim()))
            .joinToString("\u0000")
        val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        /**
         * Masking with 0xff renders each signed byte as two lowercase hex digits, giving 64
         * characters after the "v2:" prefix.
         */
        return "v2:" + bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
