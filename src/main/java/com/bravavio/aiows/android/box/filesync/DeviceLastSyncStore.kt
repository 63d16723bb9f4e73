/*
 * Keeps, per signed-in owner, device type and device MAC, the latest completion time of an import
 * that finished with at least one file. Every key is built from a snapshot of the account epoch
 * gate, so reads and writes happen only while the gate is open for a known owner. `production`
 * wires the store to a separate preferences file in local test mode and to the shared app
 * preferences otherwise. `clear` wipes every stored time from the shared preferences.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context

import com.bravavio.aiows.android.auth.AccountEpochGate
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.box.device.DeviceBindingState
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

internal class DeviceLastSyncStore(
    private val account: () -> AccountEpochGate.Snapshot,
    private val readLong: (String) -> Long,
    private val writeLong: (String, Long) -> Unit
) {
    /**
     * Returns 0L when no key can be built, for example when the gate is not open, so callers
     * cannot tell "never synced" from "not allowed to read".
     */
    fun read(type: DeviceType, mac: String): Long {
        val key = key(account(), type, mac) ?: return 0L
        return readLong(key)
    }

    /**
     * Synchronized so the read, compare and write below run as one step against other `record`
     * calls on this instance.
     */
    @Synchronized
    fun record(envelope: ImportTaskEnvelope) {
        val snapshot = account()
        // A completion from an older account epoch is dropped, so a task started before an account
        // switch cannot write into the new owner's history.
        if (snapshot.generation != envelope.accountEpoch) return
        val task = envelope.task ?: return
        if (task.phase != ImportTaskPhase.COMPLETED || task.doneCount == 0) return
        val completedAt = task.completedAtMs?.takeIf { it > 0L } ?: return
        val key = key(snapshot, task.deviceType, task.deviceMac) ?: return
        // The value only ever moves forward: if 2000 is stored, a later completion at 1500 is
        // ignored and one at 2500 replaces it.
        if (completedAt > readLong(key)) writeLong(key, completedAt)
    }

    private fun key(
        snapshot: AccountEpochGate.Snapshot,
        type: DeviceType,
        mac: String
    ): String? {
        // Null unless the gate is open, the owner fingerprint is not blank, the normalized MAC is
        // not blank and the type is known. Example key: prefix, then owner, then "/", the type
        // name, "/" and the normalized MAC.
        if (snapshot.state != AccountEpochGate.State.OPEN) return null
        val owner = snapshot.ownerFingerprint?.takeIf { it.isNotBlank() } ?: return null
        val normalizedMac = DeviceBindingState.normalizeMac(mac).takeIf { it.isNotBlank() } ?: return null
        if (type == DeviceType.UNKNOWN) return null
        return "$KEY_PREFIX$owner/${type.name}/$normalizedMac"
    }

    companion object {
        fun production(context: android.content.Context): DeviceLastSyncStore {
            val localTestMode = DeviceTransferLocalTestMode.enabled
            // `prefs` is null outside local test mode, so both lambdas below fall back to
            // `SharedPreferencesUtil`.
            val prefs = if (localTestMode) {
                context.getSharedPreferences(
                    "device_transfer_local_test_metadata",
                    android.content.Context.MODE_PRIVATE
                )
            } else {
                null
            }
            return DeviceLastSyncStore(
                account = {
                    AccountEpochGates.get(context.applicationContext).snapshot()
                },
                readLong = { key -> prefs?.getLong(key, 0L) ?: SharedPreferencesUtil.getLong(key, 0L) },
                writeLong = { key, value ->
                    prefs?.edit()?.putLong(key, value)?.apply()
                        ?: SharedPreferencesUtil.putLong(key, value)
                }
            )
        }

        fun clear() {
            // Local test mode keeps its times in its own preferences file, which this method
            // leaves alone.
            if (DeviceTransferLocalTestMode.enabled) return
            // Removes times for all owners, not only the current one.
            SharedPreferencesUtil.getAll().keys
                .filter { it.startsWith(KEY_PREFIX) }
                .forEach(SharedPreferencesUtil::removeKey)
        }

        private const val KEY_PREFIX = "device_last_synced_at_v2/"
    }
}
