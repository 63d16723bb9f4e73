/*
 * Keeps a persisted, per-owner record of whether the client's status snapshot still needs
 * publishing, and sends it guarded by a server revision. signal samples the current owner and
 * compares the snapshot's JSON with the last one sent. It marks the state dirty and bumps its
 * generation unless nothing has changed within the foreground interval. drain then takes the dirty
 * state, builds or reuses a request, records the attempt, calls transport and stores the
 * acknowledged revision. Every state change goes through save under one lock, so memory changes
 * only after the write succeeds, and a change of owner at any checkpoint discards the stored
 * state.
 */
package com.bravavio.aiows.android.common.clientstatus

import com.bravavio.aiows.android.common.network.WireGson
import java.time.Instant
import java.util.UUID

/** Owns the local publication queue and its per-owner acknowledgement CAS state. */
class ClientStatusReporter(
    private val persistence: Persistence,
    private val owner: () -> ClientStatusOwner?,
    private val sample: (ClientStatusOwner) -> ClientStatusSample?,
    private val transport: (ClientStatusOwner, ClientStatusRequest) -> Result,
    private val online: () -> Boolean,
    private val pause: (Long) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val uuid: () -> String = { UUID.randomUUID().toString() },
) {
    enum class Trigger { STARTUP, LOGIN, FOREGROUND, RECOVERY, CHANGE }

    // Retry lets drain pause and try again, Stop ends the drain at once, and Ack is checked
    // against the request before it is stored.
    sealed interface Result {
        data class Ack(val data: ClientStatusAck) : Result
        data object Retry : Result
        data object Stop : Result
    }

    interface Persistence {
        fun read(): State?
        fun write(state: State?): Boolean
    }

    // revision is the server revision the next request expects, generation counts the times the
    // state was marked dirty, and lastAttemptAt is in epoch milliseconds.
    data class State(
        val owner: ClientStatusOwner,
        val revision: Long = 0,
        val dirty: Boolean = false,
        val generation: Long = 0,
        val lastForegroundAt: String? = null,
        val lastAttemptAt: Long = 0,
        val lastFingerprint: String? = null,
    )

    /** Marks the current owner dirty, discarding local state after owner sign-out. */
    fun signal(trigger: Trigger, foregroundAt: Long? = null): Boolean = synchronized(lock) {
        val current = owner()
        if (current == null) {
            return clearOldOwner()
        }
        val snapshot = sample(current) ?: return false
        /**
         * The owner is checked again because it may have changed while sampling, and the snapshot
         * must not be credited to a different owner.
         */
        if (owner() != current) return false
        val fingerprint = gson.toJson(snapshot)
        /**
         * State left by another owner is replaced by a fresh State at revision 0.
         */
        val base = state.takeIf { it?.owner == current } ?: State(current)
        val timestamp = now()
        /**
         * Only FOREGROUND sets a new ISO-8601 marker; other triggers carry the old one forward.
         */
        val marker = if (trigger == Trigger.FOREGROUND) {
            Instant.ofEpochMilli(foregroundAt ?: timestamp).toString()
        } else {
            base.lastForegroundAt
        }
        /**
         * A snapshot counts as unchanged only if it matches the last one sent and that send was
         * under ten minutes ago. For example, last attempt at 1000 and now 500000 gives 499000,
         * below 600000. LOGIN is never unchanged, and neither is a first FOREGROUND, or RECOVERY
         * or STARTUP while the state is already dirty.
         */
        val unchanged = fingerprint == base.lastFingerprint &&
            trigger != Trigger.LOGIN &&
            (trigger != Trigger.FOREGROUND || base.lastForegroundAt != null) &&
            (trigger !in setOf(Trigger.RECOVERY, Trigger.STARTUP) || !base.dirty) &&
            base.lastAttemptAt != 0L && timestamp >= base.lastAttemptAt &&
            timestamp - base.lastAttemptAt < FOREGROUND_INTERVAL_MS
        val dirty = !unchanged
        /**
         * dirty is sticky, so an unchanged signal never clears it. The call returns true only when
         * a new dirty marking was stored.
         */
        return save(
            base.copy(dirty = base.dirty || dirty,
                generation = base.generation + if (dirty) 1 else 0,
                lastForegroundAt = marker)
        ) && dirty
    }

    /** Drops the stored state once nobody is signed in; never counts as a new signal. */
    private fun clearOldOwner(): Boolean {
        // Takes the same lock again, which is reentrant when called from signal. State is cleared
        // in memory only if writing null succeeds, and the result is false either way.
        synchronized(lock) { if (owner() == null && state != null && persistence.write(null)) state = null }
        return false
    }

    /**
     * Sends the pending snapshot, making up to [MAX_ATTEMPTS] attempts. Returns the generation of the
     * last pending state examined, or -1 when a drain is already running.
     */
    fun drain(): Long {
        // The running flag lets only one drain loop at a time; a second caller gets -1.
        synchronized(lock) { if (running) return -1; running = true }
        try {
            var sentGeneration = 0L
            var lastRequest: ClientStatusRequest? = null
            var lastKey: String? = null
            var renew = false
            repeat(MAX_ATTEMPTS) { attempt ->
                val pending = synchronized(lock) { state }?.takeIf { it.dirty } ?: return sentGeneration
                sentGeneration = pending.generation
                if (owner() != pending.owner) {
                    discard(pending.owner)
                    return sentGeneration
                }
                if (!online()) return sentGeneration
                val snapshot = sample(pending.owner) ?: return sentGeneration
                if (owner() != pending.owner) {
                    discard(pending.owner)
                    return sentGeneration
                }
                // An unchanged snapshot after a plain retry resends the previous request as is.
                val key = gson.toJson(snapshot) + "|" + pending.lastForegroundAt
                // The previous request, with its reportId, is reused only after a Retry, when the
                // key and the expected revision are the same.
                val request = lastRequest?.takeIf {
                    !renew && key == lastKey && it.expectedRevision == pending.revision
                } ?: ClientStatusRequest(
                    clientInstanceId = snapshot.clientInstanceId,
                    reportId = uuid(),
                    expectedRevision = pending.revision,
                    observedAt = Instant.ofEpochMilli(now()).toString(),
                    lastForegroundAt = pending.lastForegroundAt,
                    app = snapshot.app,
                    privacy = snapshot.privacy,
                    diagnostics = snapshot.diagnostics,
                    environment = snapshot.environment,
                    connection = snapshot.connection,
                )
                // Requests whose JSON is over 8192 bytes are never sent.
                if (gson.toJson(request).toByteArray().size > 8192) return sentGeneration
                // The attempt is recorded only if no signal bumped the generation meanwhile.
                // lastAttemptAt and lastFingerprint feed signal's unchanged check.
                val written = synchronized(lock) {
                    val current = state
                    current?.takeIf { it.owner == pending.owner && it.generation == pending.generation }
                        ?.let {
                            save(it.copy(lastAttemptAt = now(),
                                lastFingerprint = gson.toJson(snapshot)))
                        } ?: false
                }
                // On a lost race the loop goes to the next attempt without pausing and without
                // remembering the request.
                if (!written) return@repeat
                if (owner() != pending.owner) {
                    discard(pending.owner)
                    return sentGeneration
                }
                val result = transport(pending.owner, request)
                lastKey = key
                renew = false
                when (result) {
                    Result.Stop -> return sentGeneration
                    Result.Retry -> Unit
                    is Result.Ack -> {
                        val ack = result.data
                        // An ack must echo this request's IDs and carry a revision that is not
                        // negative.
                        if (ack.clientInstanceId != request.clientInstanceId || ack.reportId != request.reportId ||
                            ack.revision < 0
                        ) {
                            return sentGeneration
                        }
                        if (owner() != pending.owner) {
                            discard(pending.owner)
                            return sentGeneration
                        }
                        val stillDirty = synchronized(lock) {
                            val current = state
                            if (current == null || current.owner != pending.owner) false else {
                                // An accepted ack must move the revision by exactly one, for
                                // example expected 4 gives 5, and must carry receivedAt. Otherwise
                                // the drain stops and saves nothing.
                                if (ack.accepted && (ack.revision != request.expectedRevision + 1 ||
                                        ack.receivedAt == null)) return sentGeneration
                                // A rejected ack still takes the server revision for the next
                                // request. The state stays dirty if it was rejected or if a signal
                                // arrived during the send.
                                current.copy(revision = ack.revision,
                                    dirty = !ack.accepted || current.generation != pending.generation)
                                    .also { if (!save(it)) return sentGeneration }.dirty
                            }
                        }
                        if (!stillDirty) return sentGeneration
                        // A renewed send needs a new reportId, so the old request is not reused.
                        renew = true
                    }
                }
                // Pauses 1000 ms after the first attempt and 3000 ms after the second, with no
                // pause after the last.
                if (attempt < MAX_ATTEMPTS - 1) pause(BACKOFF_MS[attempt])
                lastRequest = request
            }
            return sentGeneration
        } finally {
            // The flag is cleared on every exit, including early returns and exceptions.
            synchronized(lock) { running = false }
        }
    }

    private fun discard(expected: ClientStatusOwner) {
        // Only the expected owner's state is discarded, so a newer owner's state survives.
        synchronized(lock) { if (state?.owner == expected && persistence.write(null)) state = null }
    }

    private fun save(next: State): Boolean {
        // A write that throws counts as failed. The in-memory state then stays as it was.
        val saved = runCatching { persistence.write(next) }.getOrDefault(false)
        if (saved) state = next
        return saved
    }

    private val lock = Any()
    private var running = false
    // If reading fails, the reporter starts with no state.
    private var state = runCatching { persistence.read() }.getOrNull()
    fun currentState(): State? = synchronized(lock) { state }

    companion object {
        const val MAX_ATTEMPTS = 3
        /**
         * 10 × 60,000 = 600,000 ms, which is ten minutes.
         */
        const val FOREGROUND_INTERVAL_MS = 10 * 60_000L
        private val BACKOFF_MS = longArrayOf(1_000, 3_000)
        private val gson get() = WireGson.instance
    }
}
