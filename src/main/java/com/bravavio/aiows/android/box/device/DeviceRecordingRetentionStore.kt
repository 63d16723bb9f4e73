/*
 * Stores per-device delete-after-sync preferences in shared preferences, keyed by the account
 * owner fingerprint and the normalized MAC. Writes and confirmed reads require the account gate to
 * be open at the expected generation. read falls back to a legacy global flag for Clips, and only
 * for the owner who claimed it. writeForPairing saves the value inside pending markers, together
 * with a legacy-revocation flag and a UUID confirmation token. confirmation, readConfirmed and
 * legacyDeletionAllowed refuse deletion while a key's write has failed in memory or is still
 * marked pending.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.HeraApp
import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil
import java.util.Collections
import java.util.UUID

object DeviceRecordingRetentionStore {
    private const val KEY_PREFIX = "delete_device_file_after_sync_"
    private const val KEY_LEGACY_OWNER = "legacy_owner_of_delete_device_file_after_sync"
    /**
     * Holds keys whose write is in progress or last failed; it lives only in memory, and the
     * synchronized wrapper serializes concurrent add, contains and remove calls.
     */
    private val failedSyncWrites: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())

    /** Per-device values win over the legacy global value. */
    fun resolve(
        perDevice: Boolean?,
        legacyGlobal: Boolean,
    ): DeviceRecordingRetention {
        // Example: perDevice false with legacyGlobal true gives KEEP_ON_DEVICE, because an
        // explicit per-device value wins; perDevice null with legacyGlobal true gives
        // DELETE_AFTER_SYNC.
        return DeviceRecordingRetention.fromDeleteAfterSync(perDevice ?: legacyGlobal)
    }

    fun read(
        deviceMac: String?,
        deviceType: DeviceType = DeviceType.HERA_CLIP,
    ): DeviceRecordingRetention {
        val owner = currentOwnerFingerprint() ?: return DeviceRecordingRetention.SAFE_DEFAULT
        val key = keyForDevice(deviceMac, owner, deviceType)
            ?: return DeviceRecordingRetention.SAFE_DEFAULT
        // A key in the failed set reads as keep whatever is stored, until a later write for it
        // commits.
        if (failedSyncWrites.contains(key)) return DeviceRecordingRetention.SAFE_DEFAULT
        val perDeviceValue = if (SharedPreferencesUtil.contains(key)) {
            SharedPreferencesUtil.getBoolean(key)
        } else {
            null
        }
        // Only Clips inherit the legacy global flag; other recording types count as false when no
        // per-device value exists.
        val legacyValue = if (deviceType == DeviceType.HERA_CLIP) {
            legacyGlobalFor(owner)
        } else {
            false
        }
        return resolve(perDeviceValue, legacyValue)
    }

    /** The legacy global value applies only to the first account that claims it. */
    private fun legacyGlobalFor(owner: String): Boolean {
        // Reading has a side effect: the first owner to get here claims the legacy value, and
        // later accounts see a different claimant and get false.
        if (!SharedPreferencesUtil.contains(KEY_LEGACY_OWNER)) {
            SharedPreferencesUtil.putString(KEY_LEGACY_OWNER, owner)
        }
        return legacyApplies(SharedPreferencesUtil.getString(KEY_LEGACY_OWNER, ""), owner) &&
            SharedPreferencesUtil.isDeleteDeviceFileAfterSync
    }

    /**
     * An empty claimant never matches, so a blank stored owner disables the legacy value for
     * everyone.
     */
    fun legacyApplies(claimedBy: String, owner: String): Boolean =
        claimedBy.isNotEmpty() && claimedBy == owner

    /** Writes for a Clip under the current account generation. */
    fun write(deviceMac: String?, retention: DeviceRecordingRetention): Boolean {
        // The generation is read here and again inside writeForPairing, so the write returns false
        // if the generation changes in between.
        val gate = AccountEpochGates.get(HeraApp.instance)
        return writeForPairing(deviceMac, retention, gate.snapshot().generation, DeviceType.HERA_CLIP)
    }

    fun writeForPairing(
        deviceMac: String?,
        retention: DeviceRecordingRetention,
        expectedEpoch: Long,
        deviceType: DeviceType = DeviceType.HERA_CLIP,
    ): Boolean {
        val snapshot = AccountEpochGates.get(HeraApp.instance).snapshot()
        // Writes are accepted only while the expected account generation is still current.
        if (snapshot.state != AccountEpochGate.State.OPEN ||
            snapshot.generation != expectedEpoch
        ) return false
        val owner = snapshot.ownerFingerprint ?: return false
        // Only recording-capable devices own a durable retention preference.
        val key = keyForDevice(deviceMac, owner, deviceType) ?: return false
        // keyForDevice returned non-null, so deviceMac is non-null here; the prior token is reused
        // when delete is saved again, instead of minting a new one.
        val priorConfirmation = confirmation(
            DeviceRef(requireNotNull(deviceMac), deviceType),
            expectedEpoch,
        )
        // This is the effective value before the write, including any legacy fallback; a failed
        // read counts as not deleting.
        val priorValue = runCatching { read(deviceMac, deviceType).deleteAfterSync }
            .getOrDefault(false)
        // Legacy deletion stays revoked once revoked, on keep, or unless delete was already in effect.
        val legacyRevoked = runCatching {
            // Example: deleting via legacy and saving delete again with no prior revocation gives
            // false; saving keep once sets true, and a later delete keeps it true because the flag
            // is sticky.
            SharedPreferencesUtil.getBoolean("${key}_legacy_permission_revoked", false) ||
                !retention.deleteAfterSync ||
                !priorValue
        }.getOrDefault(true)
        // Runtime exclusion precedes persistence so a failed save cannot expose a file.
        failedSyncWrites.add(key)
        // Pending is set first and cleared last, and && stops at the first failed write, so an
        // interrupted save leaves pending true, which blocks confirmation and legacy deletion.
        val committed = runCatching {
            val writableConfirmation = if (retention.deleteAfterSync) {
                priorConfirmation ?: UUID.randomUUID().toString()
            } else {
                // Keep clears the confirmation token.
                ""
            }
            SharedPreferencesUtil.putBooleanSync(
                "${key}_local_copy_pending",
                true,
            ) &&
                SharedPreferencesUtil.putBooleanSync(
                    "${key}_legacy_permission_revoked",
                    legacyRevoked,
                ) &&
                SharedPreferencesUtil.putBooleanSync(key, retention.deleteAfterSync) &&
                SharedPreferencesUtil.putStringSync(
                    "${key}_local_copy_confirmation",
                    writableConfirmation,
                ) &&
                SharedPreferencesUtil.putBooleanSync("${key}_local_copy_pending", false)
        }.getOrDefault(false)
        if (committed) {
            failedSyncWrites.remove(key)
        } else {
            // These writes are best-effort so that storage still reads as keep after a restart,
            // when the in-memory failed set is empty again.
            runCatching { SharedPreferencesUtil.putBooleanSync("${key}_local_copy_pending", true) }
            runCatching { SharedPreferencesUtil.putBooleanSync(key, false) }
        }
        return committed
    }

    fun confirmation(
        device: DeviceRef,
        expectedEpoch: Long,
    ): String? {
        // A return inside the lambda exits confirmation directly, and any thrown exception becomes
        // null.
        return runCatching {
            val snapshot = AccountEpochGates.get(HeraApp.instance).snapshot()
            if (snapshot.state != AccountEpochGate.State.OPEN ||
                snapshot.generation != expectedEpoch
            ) return null
            val key = keyForDevice(
                device.mac,
                snapshot.ownerFingerprint ?: return null,
                device.type,
            ) ?: return null
            // A token is offered only if there is no failed write, no pending marker, and the
            // stored flag is true.
            if (failedSyncWrites.contains(key) ||
                SharedPreferencesUtil.getBoolean("${key}_local_copy_pending", false) ||
                !SharedPreferencesUtil.getBoolean(key, false)
            ) return null
            // The token must parse as a UUID, so the value cleared on keep yields null.
            SharedPreferencesUtil.getString("${key}_local_copy_confirmation", "")
                .takeIf { runCatching { UUID.fromString(it) }.isSuccess }
        }.getOrNull()
    }

    fun legacyDeletionAllowed(
        device: DeviceRef,
        expectedEpoch: Long,
    ): Boolean {
        return runCatching {
            val snapshot = AccountEpochGates.get(HeraApp.instance).snapshot()
            if (snapshot.state != AccountEpochGate.State.OPEN ||
                snapshot.generation != expectedEpoch
            ) return false
            val key = keyForDevice(
                device.mac,
                snapshot.ownerFingerprint ?: return false,
                device.type,
            ) ?: return false
            // Because this goes through read, a Clip can qualify through the legacy global flag,
            // provided it was never revoked for this key.
            !failedSyncWrites.contains(key) &&
                !SharedPreferencesUtil.getBoolean("${key}_local_copy_pending", false) &&
                !SharedPreferencesUtil.getBoolean(
                    "${key}_legacy_permission_revoked",
                    false,
                ) &&
                read(device.mac, device.type).deleteAfterSync
        }.getOrDefault(false)
    }

    /**
     * Checks only the in-memory failed set; stored pending markers are not consulted.
     */
    internal fun migrationRuntimeReady(key: String): Boolean =
        !failedSyncWrites.contains(key)

    /**
     * Unlike confirmation, this has no runCatching, so an exception from the gate snapshot reaches
     * the caller.
     */
    internal fun migrationStorageKey(device: DeviceRef, expectedEpoch: Long): String? {
        val snapshot = AccountEpochGates.get(HeraApp.instance).snapshot()
        if (snapshot.state != AccountEpochGate.State.OPEN ||
            snapshot.generation != expectedEpoch
        ) return null
        return keyForDevice(device.mac, snapshot.ownerFingerprint ?: return null, device.type)
    }

    /** Delete-after-sync only when a valid confirmation token exists for this account and device. */
    fun readConfirmed(
        device: DeviceRef,
        expectedEpoch: Long,
    ): DeviceRecordingRetention {
        // Only a parsable token counts, so the legacy global flag never produces delete here,
        // unlike read.
        return if (confirmation(device, expectedEpoch) != null) {
            DeviceRecordingRetention.DELETE_AFTER_SYNC
        } else {
            DeviceRecordingRetention.KEEP_ON_DEVICE
        }
    }

    private fun keyFor(mac: String?, owner: String): String? {
        // The key is the prefix, the owner fingerprint, an underscore and the normalized MAC; a
        // null MAC or one that does not normalize yields no key.
        val normalized = DeviceBindingState.normalizeMac(mac ?: return null) ?: return null
        if (normalized.isNotBlank()) {
            return "$KEY_PREFIX${owner}_$normalized"
        }
        return null
    }

    private fun keyForDevice(
        mac: String?,
        owner: String,
        deviceType: DeviceType,
    ): String? {
        // Non-recording types get no key, so read returns keep and writeForPairing returns false
        // for them.
        if (!deviceType.isRecordingDevice) return null
        val base = keyFor(mac, owner) ?: return null
        // Non-Clip recording devices are namespaced with an MR20 suffix.
        return if (deviceType == DeviceType.HERA_CLIP) base else "${base}_MR20"
    }

    private fun currentOwnerFingerprint(): String? {
        // Both lookups are wrapped, so a missing app instance or a failing gate makes read return
        // the safe default instead of throwing.
        val context = runCatching { HeraApp.instance }.getOrNull() ?: return null
        return runCatching { AccountEpochGates.get(context).snapshot() }
            .getOrNull()
            ?.takeIf { it.state == AccountEpochGate.State.OPEN }
            ?.ownerFingerprint
    }
}
