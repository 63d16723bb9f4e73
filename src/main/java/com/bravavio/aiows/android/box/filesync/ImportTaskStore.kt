/*
 * Stores one import task envelope plus a quarantine copy through a Persistence backend, chosen per
 * Context. The backend is either a lazily built production store over
 * SharedPreferencesImportTaskPersistence or a lazily built file store under the local test root.
 * load() reads the main slot and decodes it with ImportTaskCodec. It then discards envelopes from
 * another account epoch and moves corrupt or unsupported raw text into quarantine while clearing
 * the main slot. The write and clear methods throw PersistFailedException when the backend reports
 * failure, and the full clears also read both slots back to confirm they are empty.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.Log
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import java.io.File

/**
 * 任务快照的版本化持久化。
 *
 * [Persistence] 生产实现为 [SharedPreferencesImportTaskPersistence]，本地测试模式下为
 * [LocalDeviceTestImportTaskPersistence]。含两份存储：
 * - **主 task 槽**：读写清 + 校验；损坏 / 版本不识别 => 迁出主槽。
 * - **quarantine 槽**：隔离不可信载荷以备诊断。
 */
class ImportTaskStore internal constructor(private val persistence: Persistence) {

    /**
     * Backends report success as a Boolean instead of throwing, and the store treats null and
     * blank reads alike as empty.
     */
    interface Persistence {
        fun readPayload(): String?
        fun readQuarantine(): String?

        /** 返回写入是否成功。 */
        fun writePayload(json: String): Boolean
        /** 返回写入是否成功。 */
        fun writeQuarantine(json: String): Boolean
        fun clearPayload(): Boolean
        fun clearQuarantine(): Boolean
    }

    /**
     * 读主槽；损坏 / 版本不识别 => 原样移入 quarantine + 清主槽。
     *
     * quarantine 写入失败时仍清主槽，并记录日志供排障。
     *
     * [currentEpoch] = 当前账号世代；主槽世代与之不一致 => 该载荷属于旧世代，**丢弃**
     * (清主槽 + 清 quarantine) 并返回 [ImportTaskLoadOutcome.Empty]。
     */
    fun load(currentEpoch: Long): ImportTaskLoadOutcome {
        // A null or blank main slot returns Empty without touching either slot.
        val raw = persistence.readPayload() ?: return ImportTaskLoadOutcome.Empty
        if (raw.isBlank()) return ImportTaskLoadOutcome.Empty
        return when (val outcome = ImportTaskCodec.decode(raw)) {
            is ImportTaskLoadOutcome.Valid -> {
                // For example, payload epoch 3 against currentEpoch 4 clears both slots and
                // returns Empty. The clear results are ignored here, unlike in clearAll.
                if (outcome.envelope.accountEpoch != currentEpoch) {
                    // 旧世代载荷：丢弃主槽 + quarantine，按 Empty 处理。
                    logSafe {
                        Log.w(
                            TAG,
                            "载荷属于旧世代(payload=${outcome.envelope.accountEpoch} " +
                                "current=$currentEpoch),丢弃",
                        )
                    }
                    persistence.clearPayload()
                    persistence.clearQuarantine()
                    ImportTaskLoadOutcome.Empty
                } else {
                    outcome
                }
            }
            is ImportTaskLoadOutcome.Corrupt -> {
                // The raw text, not a re-encoding, goes to quarantine, and the Corrupt outcome is
                // still returned so the caller can see it.
                quarantine(raw, "corrupt: ${outcome.reason}")
                outcome
            }
            is ImportTaskLoadOutcome.Unsupported -> {
                quarantine(raw, "unsupported schemaVersion=${outcome.foundVersion}")
                outcome
            }
            // An Empty result from the codec passes through without changing any slot.
            ImportTaskLoadOutcome.Empty -> ImportTaskLoadOutcome.Empty
        }
    }

    /**
     * 写入主槽。
     * @throws PersistFailedException 主槽写入返回失败。
     */
    fun save(envelope: ImportTaskEnvelope) {
        // Only the backend's Boolean is checked here; unlike clearAll, the write is not read back.
        if (!persistence.writePayload(ImportTaskCodec.encode(envelope))) {
            throw PersistFailedException("save")
        }
    }

    /** 是否存在隔离载荷。 */
    fun hasQuarantine(): Boolean = !persistence.readQuarantine().isNullOrBlank()

    /** 读隔离载荷备查；null=无。 */
    fun readQuarantine(): String? = persistence.readQuarantine()

    /** 把载荷编码后写入 quarantine 槽。 */
    fun saveQuarantine(envelope: ImportTaskEnvelope) {
        if (!persistence.writeQuarantine(ImportTaskCodec.encode(envelope))) {
            throw PersistFailedException("saveQuarantine")
        }
    }

    /** 清隔离槽。 */
    fun clearQuarantine() {
        // A Boolean failure from the backend becomes an exception, so callers cannot silently miss
        // a failed clear.
        if (!persistence.clearQuarantine()) throw PersistFailedException("clearQuarantine")
    }

    /**
     * 账号切换全量清（清主槽 + 清 quarantine）。
     *
     * 任一清除失败或清除后读回非空，均抛出 [PersistFailedException]。
     */
    fun clearForAccountSwitch() {
        clearAll("clearForAccountSwitch")
    }

    /**
     * 已确认设备恢复出厂专用全量清。
     *
     * 与 [clearForAccountSwitch] 同样要求主槽与隔离槽都验证为空。
     */
    fun clearAfterConfirmedDeviceReset() {
        clearAll("clearAfterConfirmedDeviceReset")
    }

    private fun clearAll(operation: String) {
        // Both clears run before either result is checked, so a failed payload clear does not stop
        // the quarantine from being cleared.
        val payloadCleared = persistence.clearPayload()
        val quarantineCleared = persistence.clearQuarantine()
        if (!payloadCleared || !quarantineCleared) {
            throw PersistFailedException(
                "$operation(payload=$payloadCleared quarantine=$quarantineCleared)",
            )
        }

        // 两槽都必须读回为空，防仅返回布尔仍留旧世代残骸。
        val payloadEmpty = persistence.readPayload().isNullOrBlank()
        // A backend can report true yet still return data, so only a read-back null or blank in
        // both slots counts as empty.
        if (!payloadEmpty || !persistence.readQuarantine().isNullOrBlank()) {
            throw PersistFailedException("$operation verify")
        }
    }

    /** 不可信载荷 => 移入 quarantine + 清主槽，并记录日志。 */
    private fun quarantine(raw: String, reason: String) {
        // The quarantine write comes first so the raw text is kept when possible. The main slot is
        // cleared even if that write failed, and the log then records that the data is lost.
        val quarantineOk = persistence.writeQuarantine(raw)
        val payloadCleared = persistence.clearPayload()
        logSafe {
            if (quarantineOk) {
                Log.e(TAG, "任务载荷不可信,已移入 quarantine 并禁止起批($reason, 主键已清=$payloadCleared)")
            } else {
                Log.e(TAG, "任务载荷不可信且 quarantine 写入失败,数据已丢失($reason, 主键已清=$payloadCleared)")
            }
        }
    }

    /**
     * This extends IllegalStateException, so callers catching that type also catch persistence
     * failures.
     */
    class PersistFailedException(operation: String) :
        IllegalStateException("import task store persist failed: $operation")

    companion object {
        private const val TAG = "ImportTaskStore"

        /** 执行日志调用并吞掉其中的任何异常。 */
        internal inline fun logSafe(block: () -> Unit) {
            // Exceptions thrown by a logging call are swallowed, so logging cannot abort load()
            // after slots have already been changed.
            runCatching { block() }
        }

        /** 生产用单例(SharedPreferences 持久化)。 */
        val production: ImportTaskStore by lazy {
            ImportTaskStore(SharedPreferencesImportTaskPersistence)
        }

        /**
         * The field is volatile so the unlocked read in forContext sees an instance that was
         * published inside the synchronized block.
         */
        @Volatile private var localTest: ImportTaskStore? = null
        /**
         * 本地测试模式下使用本地文件持久化的单例，否则返回 [production]。
         */
        fun forContext(context: Context): ImportTaskStore {
            // When storageRoot returns null, forContext hands back the production store.
            val root = DeviceTransferLocalTestMode.storageRoot(context) ?: return production
            localTest?.let { return it }
            // The second check inside the lock means concurrent first calls create only one local
            // store. Later calls never look at root again, so the first root seen is kept.
            return synchronized(this) {
                localTest ?: ImportTaskStore(
                    LocalDeviceTestImportTaskPersistence(File(root, "tasks")),
                ).also { localTest = it }
            }
        }
    }
}
