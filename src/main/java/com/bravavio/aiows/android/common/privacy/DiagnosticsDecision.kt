/*
 * Stores each choice as a record with a fresh random UUID and the current time, and re-judges the
 * stored record on every state call. choose verifies its write by reading it back. A failed choose
 * latches INVALID until a later choose succeeds.
 */
package com.bravavio.aiows.android.common.privacy

import java.util.UUID

/** Tri-state, fail-closed diagnostics choice kept through [Persistence]. */
class DiagnosticsDecision(
    private val persistence: Persistence,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    enum class Value { ALLOW, DENY, PENDING }
    enum class State { NONE, ALLOW, DENY, PENDING, INVALID }
    data class Record(val value: Value, val id: String, val atMillis: Long)

    interface Persistence {
        fun read(): Record?
        fun isAbsent(): Boolean
        fun write(record: Record): Boolean
    }

    private val lock = Any()
    // Set by the last choose. While it is true, state returns INVALID without touching
    // persistence.
    private var failed = false

    fun state(): State = synchronized(lock) {
        if (failed) return State.INVALID
        try {
            val record = persistence.read() ?: return if (persistence.isAbsent()) {
                State.NONE
            } else {
                State.INVALID
            }
            // Records need a positive timestamp and a canonical UUID.
            if (record.atMillis <= 0 || UUID.fromString(record.id).toString() != record.id) {
                return State.INVALID
            }
            // Relies on every Value name also existing in State.
            State.valueOf(record.value.name)
        } catch (_: Throwable) {
            State.INVALID
        }
    }

    // NONE counts as allowed, so dispatch proceeds while nothing is stored. DENY, PENDING and
    // INVALID block it.
    fun allowsDispatch(): Boolean = state() in setOf(State.NONE, State.ALLOW)

    fun choose(value: Value): Boolean = synchronized(lock) {
        val record = Record(value, UUID.randomUUID().toString(), now())
        val committed = try {
            // The read-back is compared with data-class equality, so any field that differs on
            // disk fails the choose.
            persistence.write(record) && persistence.read() == record
        } catch (_: Throwable) {
            false
        }
        failed = !committed
        committed
    }
}
