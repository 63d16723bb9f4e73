/*
 * Stores an AccountEpochGate snapshot as separate keys in a private SharedPreferences file and
 * reads it back. read returns null when nothing was ever saved, when the state key is missing or
 * when any read throws. write returns the result of a synchronous commit, so callers learn whether
 * the snapshot reached disk.
 */
package com.bravavio.aiows.android.auth

import android.content.Context
import android.content.SharedPreferences

/** Durable SharedPreferences-backed [AccountEpochGate.Persistence]. */
class AccountEpochGatePrefs(context: Context) : AccountEpochGate.Persistence {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(): AccountEpochGate.Snapshot? {
        // Every write stores the schema key, so its absence means no snapshot has ever been saved.
        if (!prefs.contains(KEY_SCHEMA_VERSION)) return null
        return try {
            AccountEpochGate.Snapshot(
                schemaVersion = prefs.getInt(KEY_SCHEMA_VERSION, 0),
                generation = prefs.getLong(KEY_GENERATION, 0L),
                state = prefs.getString(KEY_STATE, null)?.let { name ->
                    runCatching { AccountEpochGate.State.valueOf(name) }.getOrDefault(AccountEpochGate.State.UNKNOWN)
                } ?: return null,
                ownerFingerprint = prefs.getString(KEY_OWNER_FINGERPRINT, null),
                pendingIdentityCleanup = prefs.getBoolean(KEY_PENDING_IDENTITY_CLEANUP, false),
                pendingIdentityCleanupOwners = prefs.getStringSet(KEY_PENDING_IDENTITY_CLEANUP_OWNERS, emptySet()).orEmpty().toSet(),
                recordingCleanupScopeUnresolved = prefs.getBoolean(KEY_RECORDING_CLEANUP_SCOPE_UNRESOLVED, false),
            )
        } catch (exception: Exception) {
            // A value stored under a key with another type makes its typed getter throw, and that
            // case is treated like having no snapshot.
            null
        }
    }

    override fun write(snapshot: AccountEpochGate.Snapshot): Boolean = try {
        val editor = prefs.edit()
            .putInt(KEY_SCHEMA_VERSION, snapshot.schemaVersion)
            .putLong(KEY_GENERATION, snapshot.generation)
            .putString(KEY_STATE, snapshot.state.name)
            .putBoolean(KEY_PENDING_IDENTITY_CLEANUP, snapshot.pendingIdentityCleanup)
            .putStringSet(KEY_PENDING_IDENTITY_CLEANUP_OWNERS, snapshot.pendingIdentityCleanupOwners)
            .putBoolean(KEY_RECORDING_CLEANUP_SCOPE_UNRESOLVED, snapshot.recordingCleanupScopeUnresolved)
        // Removing the key on null means a later read sees no fingerprint instead of an earlier
        // owner's.
        if (snapshot.ownerFingerprint == null) editor.remove(KEY_OWNER_FINGERPRINT)
        else editor.putString(KEY_OWNER_FINGERPRINT, snapshot.ownerFingerprint)
        // The commit result is the method's result, and any thrown exception also yields false.
        editor.commit()
    } catch (exception: Exception) {
        false
    }

    private companion object {
        const val PREFS_NAME = "account_epoch_gate"
        const val KEY_SCHEMA_VERSION = "schema_version"
        const val KEY_GENERATION = "generation"
        const val KEY_STATE = "state"
        const val KEY_OWNER_FINGERPRINT = "owner_fingerprint"
        const val KEY_PENDING_IDENTITY_CLEANUP = "pending_identity_cleanup"
        const val KEY_PENDING_IDENTITY_CLEANUP_OWNERS = "pending_identity_cleanup_owners"
        const val KEY_RECORDING_CLEANUP_SCOPE_UNRESOLVED = "recording_cleanup_scope_unresolved"
    }
}
