package com.bravavio.aiows.android.auth

import com.bravavio.aiows.android.common.telemetry.TelemetryHash

/**
 * Process-wide epoch gate for account switches. State is held in a [Snapshot] that is
 * written through [Persistence] on every change.
 */
class AccountEpochGate(private val persistence: Persistence) {

    enum class State { UNKNOWN, CLOSED, OPEN }

    data class Snapshot(
        val schemaVersion: Int,
        val generation: Long,
        val state: State,
        val ownerFingerprint: String?,
        val pendingIdentityCleanup: Boolean,
        /** Owner fingerprints whose identity cleanup is still pending. */
        val pendingIdentityCleanupOwners: Set<String> = emptySet(),
        /** Set by [markRecordingCleanupScopeUnresolved]. */
        val recordingCleanupScopeUnresolved: Boolean = false,
    )

    interface Persistence {
        fun read(): Snapshot?
        fun write(snapshot: Snapshot): Boolean
    }

    /** Thrown when [closeAndAdvance] can't persist its snapshot. */
    class PersistFailedException(operation: String) :
        IllegalStateException("account epoch gate persist failed: $operation")

    private val lock = Any()
    private var current: Snapshot = bootstrap()

    private fun bootstrap(): Snapshot {
        val previous = persistence.read()
        /**
         * Only a current-schema snapshot that is CLOSED or OPEN is trusted as is; anything else
         * restarts CLOSED.
         */
        if (previous != null && previous.schemaVersion == CURRENT_SCHEMA_VERSION &&
            previous.state != State.UNKNOWN
        ) {
            return previous
        }
        // Fail closed on missing/corrupt/foreign/UNKNOWN. A CLOSED write may fail; OPEN may not.
        val cleared = Snapshot(
            schemaVersion = CURRENT_SCHEMA_VERSION,
            generation = (previous?.generation ?: 0L) + 1L,
            state = State.CLOSED,
            ownerFingerprint = null,
            // Pending cleanup state carries over from the previous snapshot.
            pendingIdentityCleanup = previous?.pendingIdentityCleanup ?: false,
            pendingIdentityCleanupOwners = previous?.pendingIdentityCleanupOwners ?: emptySet(),
            recordingCleanupScopeUnresolved = previous?.recordingCleanupScopeUnresolved ?: false,
        )
        /**
         * The write result is ignored: starting CLOSED is acceptable even if not persisted,
         * because a missing or unreadable snapshot closes again on the next start.
         */
        persistence.write(cleared)
        return cleared
    }

    fun snapshot(): Snapshot = synchronized(lock) { current }

    fun isOpenFor(ownerFingerprint: String): Boolean = synchronized(lock) {
        current.state == State.OPEN && current.ownerFingerprint == ownerFingerprint
    }

    fun capture(ownerFingerprint: String): AccountEpochToken? = synchronized(lock) {
        if (current.state == State.OPEN && current.ownerFingerprint == ownerFingerprint) {
            AccountEpochToken(current.generation, ownerFingerprint)
        } else {
            null
        }
    }

    fun isTokenValid(token: AccountEpochToken): Boolean = synchronized(lock) {
        current.state == State.OPEN &&
            current.generation == token.generation &&
            current.ownerFingerprint == token.ownerFingerprint
    }

    fun commitIfCurrent(token: AccountEpochToken, commit: () -> Unit): Boolean = synchronized(lock) {
        val snapshot = current
        if (snapshot.state == State.OPEN &&
            snapshot.generation == token.generation &&
            snapshot.ownerFingerprint == token.ownerFingerprint
        ) {
            // commit runs while holding the lock, so no close or open from another thread can
            // interleave between the check and the commit.
            commit()
            true
        } else {
            false
        }
    }

    /** CLOSED + generation bump. Persist failure throws [PersistFailedException]. */
    fun closeAndAdvance(): Long = synchronized(lock) {
        val next = current.copy(
            generation = current.generation + 1L,
            state = State.CLOSED,
            ownerFingerprint = null,
        )
        // Memory is closed before the write, so even when persisting fails and the exception is
        // thrown, this process already treats the gate as CLOSED at the new generation.
        current = next
        if (!persistence.write(next)) throw PersistFailedException("closeAndAdvance")
        next.generation
    }

    /** OPEN at [expectedGeneration]; failure returns false. */
    fun openFor(ownerFingerprint: String, expectedGeneration: Long): Boolean = synchronized(lock) {
        // Opening needs a CLOSED gate at exactly the generation a caller got from closeAndAdvance;
        // a caller whose generation has since advanced gets false.
        if (current.state == State.OPEN) return false
        if (current.generation != expectedGeneration) return false
        val next = current.copy(state = State.OPEN, ownerFingerprint = ownerFingerprint)
        // Persist first: on a failed write memory stays CLOSED, so OPEN is never visible in memory
        // without being written.
        if (!persistence.write(next)) return false
        current = next
        true
    }

    /**
     * Marks identity cleanup pending and adds [ownerFingerprint] to the pending owners unless it
     * is null or blank. Returns whether the snapshot was persisted.
     */
    fun markIdentityCleanupPending(ownerFingerprint: String? = null): Boolean = synchronized(lock) {
        val owners = buildSet {
            addAll(current.pendingIdentityCleanupOwners)
            // A null or blank fingerprint still marks cleanup pending but adds no owner.
            ownerFingerprint?.takeIf { it.isNotBlank() }?.let(::add)
        }
        val next = current.copy(
            pendingIdentityCleanup = true,
            pendingIdentityCleanupOwners = owners,
        )
        // Memory is updated even when the write returns false; the return value is the only sign
        // the disk may lag.
        current = next
        persistence.write(next)
    }

    fun pendingIdentityCleanupOwners(): Set<String> = synchronized(lock) {
        // Returns a copy, so callers never hold the set stored in the snapshot.
        current.pendingIdentityCleanupOwners.toSet()
    }

    /**
     * Marks the scoped-recording cleanup scope as unresolved. Returns whether the snapshot
     * was persisted.
     */
    fun markRecordingCleanupScopeUnresolved(): Boolean = synchronized(lock) {
        val next = current.copy(recordingCleanupScopeUnresolved = true)
        // Same as identity marking: memory changes even when the write fails.
        current = next
        persistence.write(next)
    }

    fun completeIdentityCleanup(): Boolean = synchronized(lock) {
        // With nothing pending this succeeds without writing.
        if (!current.pendingIdentityCleanup) return@synchronized true
        val next = current.copy(
            pendingIdentityCleanup = false,
            pendingIdentityCleanupOwners = emptySet(),
        )
        // On a failed write the pending flag and owners stay set in memory, so cleanup can be
        // retried.
        if (!persistence.write(next)) return@synchronized false
        current = next
        true
    }

    fun hasPendingIdentityCleanup(): Boolean = synchronized(lock) { current.pendingIdentityCleanup }

    companion object {
        const val CURRENT_SCHEMA_VERSION = 1

        private const val FINGERPRINT_LENGTH = 16

        /**
         * Non-secret account fingerprint: the first [FINGERPRINT_LENGTH] hex characters of the
         * SHA-256 of `apiBaseUrl|userId`.
         */
        fun fingerprintOf(apiBaseUrl: String, userId: String): String {
            val digest = TelemetryHash.sha256Hex("$apiBaseUrl|$userId")
            // A 64-character hex digest is cut to its first 16 characters, which is 64 bits of the
            // hash.
            return digest.take(FINGERPRINT_LENGTH)
        }
    }
}
