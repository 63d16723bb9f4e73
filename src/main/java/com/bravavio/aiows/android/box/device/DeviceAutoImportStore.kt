/*
 * Keeps per-account, per-recording-device automatic import decisions in shared preferences. Each
 * entry is keyed by the owner fingerprint from the account epoch gate plus the device type and
 * normalized MAC. Local saves in write and writeLocalOnly publish a cloud binding id and an
 * encoded pending cloud choice, and acknowledge clears that choice once the cloud confirms it.
 * applyCloud and acknowledgeMigration pull server values back in. Nearly every entry point first
 * resolves scopedKey, so calls whose epoch no longer matches an open gate do nothing. An in-memory
 * revision per scope, bumped by changed, lets a cloud backfill detect local edits made after its
 * request, and suspension leases can block admission and backfill for one binding.
 */
package com.bravavio.aiows.android.box.device

import android.bluetooth.BluetoothDevice

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.network.bean.DeviceAutomaticImportData
import com.bravavio.aiows.android.common.network.bean.DeviceItem
import com.bravavio.aiows.android.common.network.bean.explicitImportBoolean
import com.bravavio.aiows.android.common.network.bean.explicitImportLocalOnly
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 记录类设备自动导入的软件决策。
 */
object DeviceAutoImportStore {
    /**
     * Every stored key starts with this prefix, which clearForAccountDeletion relies on to find an
     * account's entries with a prefix scan.
     */
    private const val KEY_PREFIX = "device_auto_import_"
    /**
     * Global counter that grows by one on every changed call, so collectors of preferenceChanges
     * see a new value after any local write or backfill, whatever the scope.
     */
    private val changes = MutableStateFlow(0L)
    val preferenceChanges: StateFlow<Long> = changes.asStateFlow()
    /**
     * Revision numbers per scope key, held only in memory, so they start again from zero after a
     * restart; applyCloud compares them against a snapshot taken before its request.
     */
    private val scopeRevisions = mutableMapOf<String, Long>()
    /**
     * Queried by read, permitsDeletionBinding, acknowledgeMigration and applyCloud with a scope
     * made of key, epoch and binding id.
     */
    private val suspensions = DeviceAutomaticImportSuspensions()
    /**
     * Maps each lease token to the device and scope it was taken for, so resume can check the
     * caller before releasing; an entry is removed only after a successful resume.
     */
    private val suspensionContexts =
        mutableMapOf<UUID, Pair<DeviceRef, DeviceAutomaticImportSuspensions.Scope>>()
    /**
     * The reader returns null when the key is absent, so a missing entry stays distinct from a
     * stored false; writes use the synchronous put.
     */
    private val preferences = DeviceAutoImportPreferences(
        { key -> if (SharedPreferencesUtil.contains(key)) SharedPreferencesUtil.getBoolean(key) else null },
        SharedPreferencesUtil::putBooleanSync,
    )
    /**
     * Same reader and writer pair, addressed with the scope key plus the local-only suffix.
     */
    private val processingPreferences = DeviceImportProcessingPreferences(
        { key -> if (SharedPreferencesUtil.contains(key)) SharedPreferencesUtil.getBoolean(key) else null },
        SharedPreferencesUtil::putBooleanSync,
    )

    /**
     * 各 scope 的本地修改计数快照；每次本地写入或云端回填都会递增对应计数。
     */
    @Synchronized
    fun revisionSnapshot(): Map<String, Long> = scopeRevisions.toMap()

    // 递增该 scope 的修订号并通知偏好变化。
    private fun changed(key: String) {
        // A key with no entry counts as 0, so its first change stores 1; callers must hold the
        // object's monitor because this is a plain mutable map.
        scopeRevisions[key] = (scopeRevisions[key] ?: 0L) + 1L
        changes.update { it + 1L }
    }

    /**
     * Returns null for a null or blank owner, or for a non-recording device type; otherwise it
     * joins prefix, owner, type name and normalized MAC with underscores, and every other stored
     * key appends a suffix to this value.
     */
    internal fun key(owner: String?, device: DeviceRef): String? {
        return owner?.takeIf { it.isNotBlank() && device.type.isRecordingDevice }
            ?.let { "$KEY_PREFIX${it}_${device.type.name}_${device.normalizedMac}" }
    }

    /**
     * 新配对设备：初始化配对历史并准备自动导入偏好。
     */
    fun prepareNewDevice(device: DeviceRef, expectedEpoch: Long): Boolean = synchronized(this) {
        // Null means the gate is not open at expectedEpoch or the device cannot be keyed, and then
        // nothing is written.
        val key = scopedKey(device, expectedEpoch) ?: return false
        // Legacy values are captured into pairing history first, once per key because of its
        // marker.
        initializePairingHistory(key)
        // The revision is bumped before the preference changes, so a cloud backfill whose request
        // predates this call is skipped for this key.
        changed(key)
        preferences.prepare(key)
    }

    /** Takes a device that was just paired into this store for [expectedEpoch], as [prepareNewDevice]. */
    fun adoptScannedDevice(device: BluetoothDevice, expectedEpoch: Long, type: DeviceType): Boolean =
        prepareNewDevice(DeviceRef(device.address, type), expectedEpoch)

    /**
     * Runs the same history and revision steps as prepareNewDevice, but starts a review;
     * finishPreferenceReview ends it, and write with explicit choices only succeeds while
     * reviewPending is true.
     */
    fun beginPreferenceReview(device: DeviceRef, expectedEpoch: Long): Boolean =
        synchronized(this) {
            val key = scopedKey(device, expectedEpoch) ?: return false
            initializePairingHistory(key)
            changed(key)
            preferences.beginReview(key)
        }

    /**
     * Returns null rather than false when the scope cannot be resolved, so callers can tell an
     * inaccessible scope from a finished review.
     */
    fun preferenceReviewPending(device: DeviceRef, expectedEpoch: Long): Boolean? =
        synchronized(this) {
            val key = scopedKey(device, expectedEpoch) ?: return null
            preferences.reviewPending(key)
        }

    /**
     * Unlike the two calls above, this one leaves pairing history untouched and only bumps the
     * revision before delegating.
     */
    fun finishPreferenceReview(device: DeviceRef, expectedEpoch: Long): Boolean =
        synchronized(this) {
            val key = scopedKey(device, expectedEpoch) ?: return false
            changed(key)
            preferences.finishReview(key)
        }

    /**
     * Reads a gate snapshot and returns null unless the state is OPEN and the generation equals
     * expectedEpoch; for example, a call carrying epoch 4 after the gate moved to 5 resolves
     * nothing. write and publishBinding call it again later to detect an epoch change
     * mid-operation.
     */
    internal fun scopedKey(device: DeviceRef, expectedEpoch: Long): String? {
        val gate = AccountEpochGates.get(HeraApp.instance).snapshot()
        if (gate.state != AccountEpochGate.State.OPEN || gate.generation != expectedEpoch) {
            return null
        }
        return key(gate.ownerFingerprint, device)
    }

    /** 删除账号时清空该账号的本地记录；清理失败时抛出异常。 */
    fun clearForAccountDeletion(previousUserId: String?) {
        // Without a previous user id no owner fingerprint can be built, so leftover prefixed keys
        // cannot be scoped and the method throws instead of returning.
        if (previousUserId == null || previousUserId.isBlank()) {
            if (SharedPreferencesUtil.hasKeysWithPrefix(KEY_PREFIX)) {
                throw IllegalStateException("automatic import preference owner missing for deletion")
            }
            return
        }
        // Uses the same fingerprint as key, followed by an underscore, so only keys of this owner
        // match the prefix.
        val owner = AccountEpochGates.fingerprintFor(previousUserId)
        if (!SharedPreferencesUtil.removeKeysWithPrefixSync("$KEY_PREFIX${owner}_")) {
            throw IllegalStateException("automatic import preference cleanup failed")
        }
    }

    /**
     * Falls back to true (local only) when the scope cannot be resolved, whereas read falls back
     * to false.
     */
    fun readLocalOnly(device: DeviceRef, expectedEpoch: Long): Boolean {
        val key = scopedKey(device, expectedEpoch) ?: return true
        return processingPreferences.localOnly("${key}_local_only")
    }

    fun writeLocalOnly(
        device: DeviceRef,
        expectedEpoch: Long,
        localOnly: Boolean,
    ): Boolean {
        val key = scopedKey(device, expectedEpoch) ?: return false
        // The revision is bumped before the write, so earlier backfills for this key are skipped
        // even if the write itself fails.
        synchronized(this) { changed(key) }
        return processingPreferences.write("${key}_local_only", localOnly)
    }

    /**
     * Allows automatic import only when the scope resolves, the device manager reports a live
     * binding id, no suspension blocks that scope, the persisted binding equals the live id, and
     * any pending cloud choice is authorized; for example, a stored binding of 7 with a live id of
     * 9 gives false.
     */
    fun read(device: DeviceRef, expectedEpoch: Long): Boolean {
        val key = scopedKey(device, expectedEpoch) ?: return false
        val deviceId = BleDeviceManager.peekInstance()
            ?.automaticImportBindingId(device, expectedEpoch) ?: return false
        synchronized(this) {
            if (suspensions.blocks(
                    DeviceAutomaticImportSuspensions.Scope(key, expectedEpoch, deviceId),
                )
            ) return false
            if (bindingId(key) != deviceId) return false
            // hasPending treats a failed read as pending and rawPending gives null for undecodable
            // data, so unreadable pending state also blocks import.
            if (hasPending(key) && authorizedPending(key) == null) return false
            return preferences.automaticAllowed(key)
        }
    }

    /**
     * 返回绑定到当前设备 id 的显式自动导入选择；绑定不符或待发送项不可读时返回 null。
     */
    fun explicitChoice(device: DeviceRef, expectedEpoch: Long): Boolean? {
        // Unlike read, suspensions are not consulted and any decodable pending entry is enough; it
        // need not be authorized.
        val key = scopedKey(device, expectedEpoch) ?: return null
        val deviceId = BleDeviceManager.peekInstance()
            ?.automaticImportBindingId(device, expectedEpoch) ?: return null
        synchronized(this) {
            if (bindingId(key) != deviceId) return null
            if (hasPending(key) && rawPending(key) == null) return null
            return preferences.explicitChoice(key)
        }
    }

    /**
     * Builds the automatic, local-only and delete-after-import triple used for pairing, falling
     * back to (true, true, false) whenever the scope, the live id or the given deviceId does not
     * line up.
     */
    @Synchronized
    fun pairingChoices(
        device: DeviceRef,
        epoch: Long,
        deviceId: Int,
    ): RecordingImportChoices {
        val key = scopedKey(device, epoch) ?: return RecordingImportChoices(true, true, false)
        val currentDeviceId =
            BleDeviceManager.peekInstance()?.automaticImportBindingId(device, epoch)
                ?: return RecordingImportChoices(true, true, false)
        if (currentDeviceId != deviceId) {
            return RecordingImportChoices(true, true, false)
        }
        // Deletion after sync can be offered only when the persisted binding equals the given id;
        // the retention store is not read at all otherwise, because of the short-circuit below.
        val bindingMatches = bindingId(key) == deviceId
        val bindingInitialized = pairingHistoryBoolean("${key}_pairing_history_initialized") == true
        val preservedAutomatic = pairingHistoryBoolean("${key}_pairing_history_automatic")
        // Resolution order is the preserved history value, then the legacy trigger only if history
        // was never initialized, then true; for example, an initialized marker with no automatic
        // history skips the legacy value and yields true.
        val automatic = preservedAutomatic
            ?: (if (bindingInitialized) null else legacyPairingTrigger(key))
            ?: true
        // Legacy processing counts only while history is uninitialized and the legacy processing
        // value is readable.
        val processingFromLegacy = !bindingInitialized && legacyPairingProcessingIsReadable(key)
        // 处理历史缺失且旧处理项可读时不给回退值。
        val localOnlyFallback = pairingHistoryBoolean("${key}_pairing_history_local_only")
            ?: false.takeIf { !processingFromLegacy }
        val choices = RecordingImportChoices(
            automatic,
            processingPreferences.localOnly("${key}_local_only", localOnlyFallback),
            bindingMatches &&
                DeviceRecordingRetentionStore.readConfirmed(device, epoch).deleteAfterSync,
        )
        return choices
    }

    /**
     * Any exception from the read, for example a stored value of another type, becomes null and is
     * treated as absent.
     */
    private fun pairingHistoryBoolean(key: String): Boolean? =
        runCatching {
            if (SharedPreferencesUtil.contains(key)) SharedPreferencesUtil.getBoolean(key) else null
        }.getOrNull()

    /**
     * Only non-null values get entries, so a null argument leaves that history key as it is, and
     * two nulls give an empty map.
     */
    private fun pairingHistoryValues(
        prefix: String,
        automatic: Boolean?,
        localOnly: Boolean?,
    ): Map<String, Boolean> = buildMap {
        automatic?.let { put("${prefix}_pairing_history_automatic", it) }
        localOnly?.let { put("${prefix}_pairing_history_local_only", it) }
    }

    /**
     * Serves as the fence callback for the preference writes: it stores the history values and
     * sets the fence to false in one synchronous put. On failure it restores the previous
     * booleans, sets the fence to true and deletes keys that did not exist before. The result is
     * whether the first put committed.
     */
    private fun commitPairingHistory(
        prefix: String,
        automatic: Boolean?,
        localOnly: Boolean?,
        fence: String,
    ): Boolean {
        val values = pairingHistoryValues(prefix, automatic, localOnly)
        // With nothing to record, only the fence is set to false.
        if (values.isEmpty()) return SharedPreferencesUtil.putBooleanSync(fence, false)
        // Only existing boolean values are captured; keys that were absent or held another type
        // fall into values.keys - original.keys and are deleted on rollback.
        val original = SharedPreferencesUtil.snapshotValues(values.keys)
            .mapNotNull { (key, value) -> (value as? Boolean)?.let { key to it } }.toMap()
        // An exception from the put counts as a failed commit.
        val committed = runCatching {
            SharedPreferencesUtil.putValuesSync(
                emptyMap(),
                values + (fence to false),
            )
        }.getOrDefault(false)
        if (!committed) {
            // 提交失败时还原原值并删除新增键。
            runCatching {
                // The rollback result is ignored, and the method still returns false.
                SharedPreferencesUtil.putValuesSync(
                    emptyMap(),
                    original + (fence to true),
                    values.keys - original.keys,
                )
            }
        }
        return committed
    }

    /**
     * Succeeds at most once per key because of the marker; a failed write is swallowed, so the
     * marker stays unset and a later call tries again.
     */
    private fun initializePairingHistory(key: String) {
        val markerKey = "${key}_pairing_history_initialized"
        if (pairingHistoryBoolean(markerKey) == true) return
        // The legacy local-only value is captured only when legacyPairingProcessingIsReadable
        // holds; otherwise history keeps no local-only entry.
        val legacyLocalOnly = if (legacyPairingProcessingIsReadable(key)) {
            processingPreferences.explicitChoice("${key}_local_only")
        } else {
            null
        }
        runCatching {
            SharedPreferencesUtil.putValuesSync(
                emptyMap(),
                pairingHistoryValues(key, legacyPairingTrigger(key), legacyLocalOnly) +
                    (markerKey to true),
            )
        }
    }

    /**
     * Returns null when a pending entry exists but cannot be decoded; otherwise the preference is
     * asked with a flag that is true only when nothing is pending.
     */
    private fun legacyPairingTrigger(key: String): Boolean? {
        val hasPending = hasPending(key)
        if (hasPending && rawPending(key) == null) return null
        return preferences.retainedLegacyTrigger(key, !hasPending)
    }

    /**
     * Readable requires reviewPending to be exactly false, so a null answer fails, and any pending
     * entry must decode.
     */
    private fun legacyPairingProcessingIsReadable(key: String): Boolean =
        preferences.reviewPending(key) == false &&
            (!hasPending(key) || rawPending(key) != null)

    /** 暂停该设备当前绑定的自动导入准入，返回用于恢复的令牌。 */
    fun suspendAutomaticAdmission(device: DeviceRef, expectedEpoch: Long): UUID? {
        // No lease is created when the scope or the live binding id cannot be resolved.
        val key = scopedKey(device, expectedEpoch) ?: return null
        val deviceId = BleDeviceManager.peekInstance()
            ?.automaticImportBindingId(device, expectedEpoch) ?: return null
        synchronized(this) {
            val scope = DeviceAutomaticImportSuspensions.Scope(key, expectedEpoch, deviceId)
            // The scope stored with the token, including the binding id at this moment, is what
            // resume later passes back.
            val lease = suspensions.suspend(scope)
            suspensionContexts[lease] = device to scope
            return lease
        }
    }

    /**
     * The token must be known, and device type, normalized MAC and epoch must match the
     * suspension; the binding id is not compared again. The context is removed only on success, so
     * a failed resume can be retried with the same token.
     */
    @Synchronized
    fun resumeAutomaticAdmission(device: DeviceRef, expectedEpoch: Long, token: UUID): Boolean {
        val context = suspensionContexts[token] ?: return false
        if (context.first.type != device.type ||
            context.first.normalizedMac != device.normalizedMac ||
            context.second.epoch != expectedEpoch
        ) return false
        return suspensions.resume(context.second, token).also {
            if (it) suspensionContexts.remove(token)
        }
    }

    /**
     * Full local save: it resolves scope and live id, then under the monitor bumps the revision,
     * prepares or reviews the preference, publishes the binding with an encoded pending cloud
     * choice, writes the preference with the history fence and reads the results back. The cloud
     * sync is flushed only after success, outside the lock, and any exception inside counts as
     * false.
     */
    fun write(
        device: DeviceRef,
        expectedEpoch: Long,
        automatic: Boolean,
        choices: RecordingImportChoices? = null,
        expectedBindingId: Int? = null,
    ): Boolean {
        val key = scopedKey(device, expectedEpoch) ?: return false
        val deviceId = BleDeviceManager.peekInstance()
            ?.automaticImportBindingId(device, expectedEpoch) ?: return false
        // For example, a caller that captured id 5 at pairing while the manager now reports 6 is
        // refused.
        if (expectedBindingId != null && expectedBindingId != deviceId) {
            return false
        }
        val stored = synchronized(this) {
            // The bump happens even if the save later fails, so earlier backfills for this key are
            // skipped either way.
            changed(key)
            runCatching {
                // 复核中的配对：保存的选择必须与当前处理项和保留策略一致。
                val reviewingPair = choices != null &&
                    preferences.reviewPending(key) == true &&
                    readLocalOnly(device, expectedEpoch) == choices.localOnly &&
                    DeviceRecordingRetentionStore.readConfirmed(device, expectedEpoch)
                        .deleteAfterSync == choices.deleteAfterImport
                // Explicit choices are accepted only while reviewing a pairing whose stored
                // processing and retention already equal them; otherwise the whole save fails.
                if (choices != null && !reviewingPair) return@runCatching false
                val reviewPrepared = if (reviewingPair) {
                    preferences.beginReview(key)
                } else {
                    preferences.prepare(key)
                }
                if (!reviewPrepared) return@runCatching false
                // Unless reviewing, a changed binding id retires the deletion scope inside
                // prepareBindingPublication before anything is published.
                val binding = prepareBindingPublication(
                    device = device,
                    key = key,
                    epoch = expectedEpoch,
                    id = deviceId,
                    explicitFullSave = reviewingPair,
                ) ?: return@runCatching false
                if (choices == null) {
                    // 绑定到新的设备 id 时重置处理项。
                    if (binding.priorBinding != null) {
                        // Local-only is reset to false only when a different previous binding
                        // existed; with no previous binding nothing is written here.
                        if (binding.priorBinding != deviceId &&
                            !processingPreferences.write("${key}_local_only", false)
                        ) return@runCatching false
                    }
                }
                val pending = rawPending(key)
                // A pending choice is reused only for the same device id, with complete settings
                // and no migration flag, so its local-only and delete values carry over with the
                // new automatic value.
                val reusablePending = pending
                    ?.takeIf { it.deviceId == deviceId && it.hasAllSettings && !it.migration }
                val effectiveChoices = choices ?: reusablePending?.let {
                    RecordingImportChoices(
                        automatic,
                        requireNotNull(it.localOnly),
                        requireNotNull(it.deleteAfterImport),
                    )
                }
                // This exact choice is what authorizedPending must return after publication for
                // the save to count.
                val exactChoice =
                    DeviceAutomaticImportCloudChoice.create(deviceId, automatic, effectiveChoices)
                val persisted = buildMap<String, String> {
                    put(cloudKey(key), exactChoice.encode())
                    // The migration key gets the live id on review saves or on a binding change;
                    // otherwise a migration pending under the same binding has its migration key
                    // cleared.
                    if (reviewingPair || binding.priorBinding != deviceId) {
                        put(migrationKey(key), deviceId.toString())
                    } else if (pending?.migration == true) {
                        put(migrationKey(key), "")
                    }
                }
                // The chain short-circuits: binding publication, then the preference write with
                // the history fence, then read-back checks that the pending entry authorizes
                // exactly, the binding is the live id and the scope still resolves to the same
                // key.
                publishBinding(binding, persisted) &&
                    preferences.write(key, automatic) { fence ->
                        commitPairingHistory(key, automatic, choices?.localOnly, fence)
                    } &&
                    authorizedPending(key) == exactChoice &&
                    bindingId(key) == deviceId &&
                    scopedKey(device, expectedEpoch) == key
            }.getOrDefault(false)
        }
        if (!stored) return false
        // Runs outside the monitor and only after the local state was verified.
        DeviceAutomaticImportCloudSync.flush(device, expectedEpoch)
        return true
    }

    /** 当前云端绑定与本地状态一致且未被暂停时，才允许删除闸使用该绑定。 */
    @Synchronized
    internal fun permitsDeletionBinding(
        device: DeviceRef,
        epoch: Long,
        boundDeviceId: Int,
    ): Boolean {
        // Unlike most methods here, the caller supplies the binding id, and it is checked against
        // persisted state and not the device manager.
        val key = scopedKey(device, epoch) ?: return false
        // Ids of zero or below are refused outright; bindingId never returns such values anyway.
        if (boundDeviceId <= 0 || bindingId(key) != boundDeviceId) return false
        if (!preferences.migrationReviewReady(key)) return false
        if (suspensions.blocks(
                DeviceAutomaticImportSuspensions.Scope(key, epoch, boundDeviceId),
            )
        ) return false
        // An undecodable pending entry gives a null device id, so it refuses deletion.
        return !hasPending(key) || rawPending(key)?.deviceId == boundDeviceId
    }

    /**
     * Uses the live binding id; the call to permitsDeletionBinding takes the same monitor, which
     * is reentrant.
     */
    internal fun confirmedDeletionForCurrentBinding(
        device: DeviceRef,
        epoch: Long,
    ): String? {
        val deviceId = BleDeviceManager.peekInstance()
            ?.automaticImportBindingId(device, epoch) ?: return null
        if (!permitsDeletionBinding(device, epoch, deviceId)) return null
        return DeviceRecordingRetentionStore.confirmation(device, epoch)
    }

    /**
     * Captures the scope and the binding observed before publishing; publishBinding proceeds only
     * while the persisted binding is still that prior value or already the target.
     */
    private data class BindingPublication(
        val device: DeviceRef,
        val key: String,
        val epoch: Long,
        val id: Int,
        val priorBinding: Int?,
    )

    /**
     * Returns null if the scope or live id changed since the caller resolved them.
     */
    private fun prepareBindingPublication(
        device: DeviceRef,
        key: String,
        epoch: Long,
        id: Int,
        explicitFullSave: Boolean = false,
    ): BindingPublication? {
        if (scopedKey(device, epoch) != key ||
            BleDeviceManager.peekInstance()?.automaticImportBindingId(device, epoch) != id
        ) return null
        initializePairingHistory(key)
        /**
         * Read after history initialization; retirement below writes the migration key and
         * retention but not the binding key.
         */
        val priorBinding = bindingId(key)
        /**
         * A failed retirement aborts the publication, so a new binding is never published while
         * the old deletion scope may still be in force.
         */
        if (!explicitFullSave && !retireUnprovenDeletionScope(device, key, epoch, id)) return null
        return BindingPublication(device, key, epoch, id, priorBinding)
    }

    /**
     * Re-resolves scope and live id, then requires the persisted binding to be the prior or the
     * target value; for example, prior 3, target 5 and persisted 4 is refused. Strings, binding id
     * and booleans are written in one synchronous put and the binding is read back.
     */
    private fun publishBinding(
        publication: BindingPublication,
        values: Map<String, String>,
        booleans: Map<String, Boolean> = emptyMap(),
    ): Boolean {
        if (scopedKey(publication.device, publication.epoch) != publication.key ||
            BleDeviceManager.peekInstance()
                ?.automaticImportBindingId(publication.device, publication.epoch) != publication.id
        ) return false
        val current = bindingId(publication.key)
        if (current != publication.priorBinding && current != publication.id) return false
        return SharedPreferencesUtil.putValuesSync(
            values + (bindingKey(publication.key) to publication.id.toString()),
            booleans,
        ) && bindingId(publication.key) == publication.id
    }

    private fun retireUnprovenDeletionScope(
        device: DeviceRef,
        key: String,
        epoch: Long,
        newBindingId: Int,
    ): Boolean {
        // Compared with the persisted binding, which may lag behind the live id.
        val persistedBindingId = bindingId(key)

        // 绑定未变化时无需撤销旧的删除确认。
        if (persistedBindingId == newBindingId) return true
        // Captured before retention is reset, so the cancellation below receives the confirmation
        // that applied to the old binding.
        val wasConfirmed = DeviceRecordingRetentionStore.confirmation(device, epoch)

        // 绑定变化：先使本地决策失效并记录迁移绑定，再把保留策略恢复为保留在设备上。
        if (!preferences.beginCloudChange(key)) return false
        changed(key)
        if (!SharedPreferencesUtil.putStringSync(migrationKey(key), newBindingId.toString()) ||
            migrationDecision(key) != newBindingId
        ) return false

        if (!DeviceRecordingRetentionStore.writeForPairing(
                device.mac,
                DeviceRecordingRetention.KEEP_ON_DEVICE,
                epoch,
                device.type,
            )
        ) return false

        FileSyncCoordinator.getInstance(HeraApp.instance)
            .deletionCoordinator
            .cancelRevokedAfterCloudRestore(device, epoch, wasConfirmed)
        return true
    }

    /**
     * Internal so other components in this module can address the pending entry.
     */
    internal fun cloudKey(key: String): String = "${key}_cloud_pending"
    private fun bindingKey(key: String): String = "${key}_cloud_binding_id"
    /**
     * A failed read counts as pending, so corrupt state blocks rather than permits.
     */
    private fun hasPending(key: String): Boolean =
        runCatching { SharedPreferencesUtil.getString(cloudKey(key)).isNotEmpty() }.getOrDefault(true)

    /**
     * Missing, non-numeric, zero or negative values all give null; for example, the text 12 gives
     * 12 and the text 0 gives null.
     */
    private fun bindingId(key: String): Int? = runCatching {
        SharedPreferencesUtil.getString(bindingKey(key))
            .toIntOrNull()
            ?.takeIf { it > 0 }
    }.getOrNull()

    /**
     * Decoding failures become null; together with hasPending this tells an absent entry from an
     * unreadable one.
     */
    private fun rawPending(key: String): DeviceAutomaticImportCloudChoice? =
        runCatching { DeviceAutomaticImportCloudChoice.decode(SharedPreferencesUtil.getString(cloudKey(key))) }
            .getOrNull()

    /**
     * A migration entry is authorized when the migration key holds its device id and the review is
     * ready; an ordinary entry only when the preference confirms its automatic value, so one with
     * a null automatic is never authorized.
     */
    private fun authorizedPending(key: String): DeviceAutomaticImportCloudChoice? =
        rawPending(key)?.takeIf { pending ->
            if (pending.migration) {
                val decision = migrationDecision(key)
                decision == pending.deviceId && preferences.migrationReviewReady(key)
            } else {
                pending.automatic?.let { preferences.confirmedChoice(key, it) } == true
            }
        }

    /**
     * Returned only for the live id and only when the persisted binding matches it.
     */
    internal fun pending(device: DeviceRef, epoch: Long): DeviceAutomaticImportCloudChoice? {
        val key = scopedKey(device, epoch) ?: return null
        val deviceId = BleDeviceManager.peekInstance()
            ?.automaticImportBindingId(device, epoch) ?: return null
        return synchronized(this) {
            authorizedPending(key)
                ?.takeIf { it.deviceId == deviceId && bindingId(key) == deviceId }
        }
    }

    internal fun acknowledge(
        device: DeviceRef,
        epoch: Long,
        sent: DeviceAutomaticImportCloudChoice,
    ): Boolean {
        // Migration entries are acknowledged only by acknowledgeMigration.
        if (sent.migration) return false
        val key = scopedKey(device, epoch) ?: return false
        val current = BleDeviceManager.peekInstance()
            ?.automaticImportBindingId(device, epoch) ?: return false
        if (current != sent.deviceId) return false
        synchronized(this) {
            // The sent choice must equal the authorized pending entry and its device id must still
            // be the persisted binding, so a newer local save is not cleared by an older response.
            if (authorizedPending(key) != sent || bindingId(key) != sent.deviceId) return false
            return runCatching {
                // 云端已接收：清除待发送项并把该选择记为已确认。
                SharedPreferencesUtil.putString(cloudKey(key), "")
                preferences.flushConfirmedChoice(key, requireNotNull(sent.automatic))
            }.getOrDefault(false).also { changed(key) }
        }
    }

    private fun migrationKey(key: String): String = "${key}_settings_migration_binding"

    /**
     * Missing or non-numeric values give null.
     */
    private fun migrationDecision(key: String): Int? = runCatching {
        SharedPreferencesUtil.getString(migrationKey(key)).toIntOrNull()
    }.getOrNull()

    /**
     * Runs inside preferences.commitMigration; it needs the binding unchanged since preparation,
     * then publishes the pending entry and migration id with the policy booleans and reads each
     * back.
     */
    private fun persistMigration(
        binding: BindingPublication,
        key: String,
        sent: DeviceAutomaticImportCloudChoice,
    ): Boolean = preferences.commitMigration(key) {
        fun persistedSavePolicyMatches() =
            sent.automatic?.let { preferences.explicitChoice(key) == it } ?: true
        // When the choice carries an automatic value, the preference key and its confirmed flag
        // are written in the same put as the binding.
        val priorPolicy = sent.automatic?.let { mapOf(key to it, "${key}_confirmed" to true) }
            .orEmpty()
        binding.priorBinding == sent.deviceId &&
            publishBinding(
                binding,
                mapOf(
                    cloudKey(key) to sent.encode(),
                    migrationKey(key) to sent.deviceId.toString(),
                ),
                priorPolicy,
            ) &&
            rawPending(key) == sent &&
            migrationDecision(key) == sent.deviceId &&
            persistedSavePolicyMatches()
    }

    /**
     * Each condition below must hold or null is returned; exceptions also give null.
     */
    @Synchronized
    internal fun acknowledgeMigration(
        device: DeviceRef,
        epoch: Long,
        sent: DeviceAutomaticImportCloudChoice,
        data: DeviceAutomaticImportData,
        expectedRevision: Long,
    ): List<DeviceRef>? = runCatching {
        val key = scopedKey(device, epoch) ?: return@runCatching null
        // 请求发出后本地已有改动或响应与迁移项不符时不回填。
        if ((scopeRevisions[key] ?: 0L) != expectedRevision || !sent.migration || !sent.matchesResponse(data) ||
            authorizedPending(key) != sent ||
            bindingId(key) != sent.deviceId ||
            BleDeviceManager.peekInstance()
                ?.automaticImportBindingId(device, epoch) != sent.deviceId
        ) return@runCatching null
        // A suspension on this binding defers the backfill.
        if (suspensions.blocks(
                DeviceAutomaticImportSuspensions.Scope(key, epoch, sent.deviceId),
            )
        ) return@runCatching null
        // Rebuilds a single device item from the response with empty text fields, so applyCloud
        // can handle it like a listed device.
        val responseItem = DeviceItem(
            sent.deviceId,
            requireNotNull(device.type.apiValue),
            device.mac,
            "",
            "",
            automatic_import_enabled = data.automatic_import_enabled,
            import_processing = data.import_processing,
            delete_after_import = data.delete_after_import,
        )
        // A fresh revision snapshot is passed, so the revision check inside applyCloud passes for
        // this key, with sent as the acknowledgement.
        val changed = applyCloud(listOf(responseItem), epoch, revisionSnapshot(), sent)
        // 迁移项仍原样保留时视为未完成。
        if (rawPending(key) == sent) null else changed
    }.getOrNull()

    /**
     * 本地迁移快照不可读时，按云端显式值恢复本地选择并发布绑定。
     */
    private fun restoreKnownCloudAfterUnreadableLocal(
        item: DeviceItem,
        device: DeviceRef,
        key: String,
        retentionKey: String,
        epoch: Long,
        publication: BindingPublication,
    ): Boolean = runCatching {
        // Fails through runCatching when the item has no device id.
        val deviceId = requireNotNull(item.device_id)
        val cloudAutomatic = item.automatic_import_enabled.explicitImportBoolean()
        val cloudLocalOnly = item.import_processing.explicitImportLocalOnly()
        val cloudDeleteAfterSync = item.delete_after_import.explicitImportBoolean()
        val hasCompleteChoice =
            cloudAutomatic != null && cloudLocalOnly != null && cloudDeleteAfterSync != null
        // With no prior binding both flags differ; for example, prior null and id 8 gives
        // changedBinding true and recoveredBinding false, while prior 3 and id 8 makes both true.
        val changedBinding = publication.priorBinding != deviceId
        val recoveredBinding = publication.priorBinding != null && changedBinding
        // Captured before any retention write below.
        val priorDeletion = DeviceRecordingRetentionStore.confirmation(device, epoch)
        // 本地无绑定且云端无任何显式值时只使本地决策失效。
        if (publication.priorBinding == null &&
            cloudAutomatic == null &&
            cloudLocalOnly == null &&
            cloudDeleteAfterSync == null
        ) {
            preferences.beginCloudChange(key)
            return@runCatching false
        }
        // A recovered binding with no cloud processing value resets local-only to false.
        if (recoveredBinding && cloudLocalOnly == null &&
            !processingPreferences.write("${key}_local_only", false)
        ) return@runCatching false

        // Read as a raw value so a non-string entry is detected and treated as unusable.
        val pendingJson = SharedPreferencesUtil.snapshotValues(setOf(cloudKey(key)))[cloudKey(key)]
        if (pendingJson != null && pendingJson !is String) {
            preferences.beginCloudChange(key)
            return@runCatching false
        }
        val pending = (pendingJson as? String)?.takeIf { it.isNotEmpty() }
            ?.let { DeviceAutomaticImportCloudChoice.decode(it) }
            ?: run {
                if (pendingJson is String && pendingJson.isNotEmpty()) {
                    // 待发送项无法解码：使本地决策失效。
                    preferences.beginCloudChange(key)
                    return@runCatching false
                }
                null
            }
        // 绑定已换到新设备 id 时，旧设备 id 的待发送项作废。
        val stalePending = pending != null && recoveredBinding && pending.deviceId != deviceId
        // Continues only when pending is absent, stale or a migration for this id, the
        // invalidation succeeds, and there is a cloud value or a binding change to apply.
        if (!(pending == null || stalePending || (pending.migration && pending.deviceId == deviceId)) ||
            !preferences.beginCloudChange(key) ||
            (cloudAutomatic == null && cloudLocalOnly == null && cloudDeleteAfterSync == null && !changedBinding)
        ) return@runCatching false
        if (cloudLocalOnly != null &&
            !processingPreferences.write("${key}_local_only", cloudLocalOnly)
        ) return@runCatching false
        if (cloudDeleteAfterSync != null &&
            !DeviceRecordingRetentionStore.writeForPairing(
                device.mac,
                DeviceRecordingRetention.fromDeleteAfterSync(cloudDeleteAfterSync),
                epoch,
                device.type,
            )
        ) return@runCatching false
        // The earlier confirmation is passed only when the cloud turns deletion off or the
        // persisted binding differs from this id.
        if (cloudDeleteAfterSync != null) {
            FileSyncCoordinator.getInstance(HeraApp.instance)
                .deletionCoordinator
                .cancelRevokedAfterCloudRestore(
                    device,
                    epoch,
                    priorDeletion?.takeIf {
                        cloudDeleteAfterSync == false || bindingId(key) != deviceId
                    },
                )
        }
        val strings = buildMap<String, String> {
            // The migration id is recorded for a complete cloud choice or a new binding.
            if (hasCompleteChoice || changedBinding) put(migrationKey(key), deviceId.toString())
            // The pending entry is cleared when stale or already matched by the cloud values.
            if (stalePending || pending?.matchesResponse(
                    DeviceAutomaticImportData(
                        deviceId,
                        item.automatic_import_enabled,
                        item.import_processing,
                        item.delete_after_import,
                    ),
                ) == true
            ) put(cloudKey(key), "")
        }
        if (!publishBinding(publication, strings)) return@runCatching false
        // The third argument is true only when the binding did not change.
        if (!preferences.applyCloud(key, cloudAutomatic, !changedBinding) { fence ->
                commitPairingHistory(key, cloudAutomatic, cloudLocalOnly, fence)
            }
        ) return@runCatching false
        // The result is true only when the snapshot now reads Ready with neither local-only nor
        // retention pending; otherwise the local decision is invalidated.
        DeviceImportSettingsMigrationSnapshot.read(
            key,
            retentionKey,
            SharedPreferencesUtil::snapshotValues,
        )
            .let { it is DeviceImportSettingsMigrationSnapshot.Read.Ready &&
                it.snapshot.localOnlyPending != true &&
                it.snapshot.retentionPending != true }
            .also { if (!it) preferences.beginCloudChange(key) }
    }.getOrElse {
        // Any exception invalidates the local decision and reports false.
        preferences.beginCloudChange(key)
        false
    }

    /** 把云端返回的设备导入设置回填到本地，返回因此新开启自动导入的设备。 */
    @Synchronized
    internal fun applyCloud(
        devices: List<DeviceItem>,
        epoch: Long,
        requestRevisions: Map<String, Long>,
        migrationAcknowledgement: DeviceAutomaticImportCloudChoice? = null,
        retainMigrationPending: Boolean = false,
    ): List<DeviceRef> {
        // Collects devices whose automatic import turned from not allowed to allowed during this
        // call, including through nested calls.
        val affected = mutableListOf<DeviceRef>()
        devices.forEach { item ->
            val type = DeviceType.fromApiValue(item.device_type)
            // Items that are not recording devices, or have no positive id or an unparsable MAC,
            // are skipped one by one.
            if (!type.isRecordingDevice) return@forEach
            val deviceId = item.device_id
                ?.takeIf { it > 0 }
                ?: return@forEach
            val device = runCatching { DeviceRef(item.device_mac, type) }.getOrNull()
                ?: return@forEach
            val key = scopedKey(device, epoch) ?: return@forEach
            val currentRevision = scopeRevisions[key] ?: 0L
            // A key missing from the request snapshot is skipped, so devices not known when the
            // request was sent are not backfilled.
            val requestRevision = requestRevisions[key] ?: return@forEach
            // 请求发出后本地已有改动（修订号变化）或自动导入被暂停时，跳过该设备的回填。
            if (currentRevision != requestRevision ||
                suspensions.blocks(
                    DeviceAutomaticImportSuspensions.Scope(key, epoch, deviceId),
                )
            ) return@forEach

            // Returns early when scope or live id moved, or when the deletion scope cannot be
            // retired for a changed binding.
            val binding = prepareBindingPublication(device, key, epoch, deviceId)
                ?: return@forEach
            val localOnly = item.import_processing.explicitImportLocalOnly()
            val deleteAfterSync = item.delete_after_import.explicitImportBoolean()
            val cloudAutomatic = item.automatic_import_enabled.explicitImportBoolean()
            // 云端值存在但无法解析时不回填。
            if ((item.import_processing != null && item.import_processing.isJsonNull.not() &&
                    localOnly == null) ||
                (item.delete_after_import != null && item.delete_after_import.isJsonNull.not() &&
                    deleteAfterSync == null) ||
                (item.automatic_import_enabled != null &&
                    item.automatic_import_enabled.isJsonNull.not() && cloudAutomatic == null)
            ) return@forEach

            // Without a retention storage key the migration snapshot cannot be read, so the item
            // is skipped.
            val retentionKey = DeviceRecordingRetentionStore.migrationStorageKey(
                device,
                epoch,
            ) ?: return@forEach
            val migration = when (
                val read = DeviceImportSettingsMigrationSnapshot.read(
                    key,
                    retentionKey,
                    SharedPreferencesUtil::snapshotValues,
                )
            ) {
                is DeviceImportSettingsMigrationSnapshot.Read.Ready -> read.snapshot
                else -> {
                    // Read before the restore so that only a transition to allowed is reported.
                    val allowedAutomatic = preferences.automaticAllowed(key)
                    if (restoreKnownCloudAfterUnreadableLocal(
                            item,
                            device,
                            key,
                            retentionKey,
                            epoch,
                            binding,
                        ) && !allowedAutomatic && preferences.automaticAllowed(key)
                    ) affected += device
                    // The revision is bumped even when the restore fails.
                    changed(key)
                    return@forEach
                }
            }
            val bindingId = migration.bindingId
            // A null persisted binding does not count as changed.
            val bindingChanged = bindingId != null && bindingId != deviceId
            val pending = migration.pending
            // An unacknowledged pending entry under the same binding stops normal backfill for
            // this item.
            if (pending != null && !bindingChanged && pending != migrationAcknowledgement) {
                // 同一绑定下已可继承的迁移待发送项：以它作为回执重放本次响应。
                if (pending.migration && pending.deviceId == deviceId) {
                    // Inheritance needs the assessment made for this id, no pending pairing, and
                    // the preference ready at runtime.
                    val verifiedInherited = migration.assessedBindingId == deviceId &&
                        migration.pairingPending != true &&
                        preferences.migrationRuntimeReady(key, true)
                    if (verifiedInherited) {
                        val overwrittenByResponse = pending.matchesResponse(
                            DeviceAutomaticImportData(
                                deviceId,
                                item.automatic_import_enabled,
                                item.import_processing,
                                item.delete_after_import,
                            ),
                        )
                        // Recursing with pending as the acknowledgement lets the condition above
                        // pass; the entry is kept only when the response does not already match
                        // it.
                        affected += applyCloud(
                            listOf(item),
                            epoch,
                            revisionSnapshot(),
                            pending,
                            !overwrittenByResponse,
                        )
                    }
                }
                return@forEach
            }
            // Read before any change, so affected lists only new transitions.
            val wasAllowed = bindingId == deviceId && preferences.automaticAllowed(key)
            // A deletion choice stored without any binding is treated like a binding change.
            val unboundDeletion = bindingId == null && migration.explicitDeletion == true
            val resetBinding = bindingChanged || unboundDeletion
            val needsAssessment = migration.assessedBindingId != deviceId && bindingId == deviceId
            val runtimeReady = migration.ready &&
                preferences.migrationRuntimeReady(key) &&
                processingPreferences.migrationRuntimeReady("${key}_local_only") &&
                DeviceRecordingRetentionStore.migrationRuntimeReady(retentionKey)
            // An assessment is needed but local state is not ready to migrate, so the cloud values
            // are applied without recording an assessment.
            val unprovenMigration = needsAssessment && !runtimeReady

            // 同一绑定首次评估且本地可迁移：把本地显式值作为迁移项上传，云端已有的值优先。
            if (needsAssessment && runtimeReady) {
                // Cloud values win; a local explicit value is migrated only where the cloud field
                // is missing or JSON null.
                val migratedAutomatic =
                    if (item.automatic_import_enabled != null &&
                        item.automatic_import_enabled.isJsonNull.not()
                    ) null else migration.explicitAutomatic
                val migratedLocalOnly = if (localOnly == null) migration.explicitLocalOnly else null
                val migratedDeletion = if (deleteAfterSync == null) migration.explicitDeletion else null
                if (migratedAutomatic != null || migratedLocalOnly != null || migratedDeletion != null) {
                    val choice = DeviceAutomaticImportCloudChoice.migrate(
                        deviceId,
                        migratedAutomatic,
                        migratedLocalOnly,
                        migratedDeletion,
                    )
                    // Recurses only when the migration persisted; the item is skipped either way.
                    if (persistMigration(binding, key, choice)) {
                        changed(key)
                        affected += applyCloud(listOf(item), epoch, revisionSnapshot(), choice, true)
                    }
                    return@forEach
                }
            }

            // Records this id as assessed, unless migration was unproven, when it is new or the
            // binding was reset.
            if (!unprovenMigration &&
                (migration.assessedBindingId != deviceId || resetBinding)
            ) {
                val recorded = runCatching {
                    SharedPreferencesUtil.putStringSync(migrationKey(key), deviceId.toString()) &&
                        migrationDecision(key) == deviceId
                }.getOrDefault(false)
                if (!recorded) {
                    preferences.beginCloudChange(key)
                    return@forEach
                }
            }

            // The previous confirmation is looked up only when the binding resets or the cloud
            // turns deletion off.
            val previousConfirmation =
                if (!resetBinding && deleteAfterSync != false) null
                else DeviceRecordingRetentionStore.confirmation(device, epoch)
            if (!preferences.beginCloudChange(key)) return@forEach
            // A reset forces retention back to keep on device and cancels deletions with the
            // earlier confirmation.
            if (resetBinding) {
                if (!DeviceRecordingRetentionStore.writeForPairing(
                        device.mac,
                        DeviceRecordingRetention.KEEP_ON_DEVICE,
                        epoch,
                        device.type,
                    )
                ) return@forEach
                FileSyncCoordinator.getInstance(HeraApp.instance)
                    .deletionCoordinator
                    .cancelRevokedAfterCloudRestore(device, epoch, previousConfirmation)
            }
            // 绑定变化且云端无处理项时重置为非仅本地处理。
            if ((localOnly != null || bindingChanged) &&
                !processingPreferences.write("${key}_local_only", localOnly ?: false)
            ) return@forEach
            // Applies the cloud deletion choice after any reset, so the cloud value wins.
            if (deleteAfterSync != null &&
                !DeviceRecordingRetentionStore.writeForPairing(
                    device.mac,
                    DeviceRecordingRetention.fromDeleteAfterSync(deleteAfterSync),
                    epoch,
                    device.type,
                )
            ) return@forEach
            // When the binding was reset, cancellation already ran in the reset branch above.
            // Running it again here would repeat the revocation.
            if (deleteAfterSync != null && !resetBinding) {
                FileSyncCoordinator.getInstance(HeraApp.instance)
                    .deletionCoordinator
                    .cancelRevokedAfterCloudRestore(device, epoch, previousConfirmation)
            }
            // Keeps the pending entry when retainMigrationPending is true and clears it otherwise;
            // an exception skips the item.
            val committedPreviousBinding = try {
                publishBinding(
                    binding,
                    if (retainMigrationPending) emptyMap() else mapOf(cloudKey(key) to ""),
                )
            } catch (error: Throwable) {
                return@forEach
            }
            if (!committedPreviousBinding) return@forEach
            // The third argument is true for a migration acknowledgement or an unproven migration.
            if (preferences.applyCloud(
                    key,
                    cloudAutomatic,
                    migrationAcknowledgement != null || unprovenMigration,
                ) { fence ->
                    commitPairingHistory(key, cloudAutomatic, localOnly, fence)
                } && !wasAllowed && preferences.automaticAllowed(key)
            ) affected += device
            // Bumped only for items that reached the end.
            changed(key)
        }
        return affected
    }
}
