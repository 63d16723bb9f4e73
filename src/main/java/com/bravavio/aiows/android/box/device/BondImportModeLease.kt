/*
 * Temporarily switches a device's recording mode from SMART to MANUAL for a scope during a bond
 * import, and writes a store record so the switch can later be undone back to SMART. prepare and
 * recover share one mutex through tryLock, so a call that overlaps another returns false instead
 * of waiting. A per-scope revision, bumped by userChanged, invalidates any attempt in flight.
 * userChanged also drops the stored record, so the user's own choice is not reverted. A scope
 * stays in admitting from a successful prepare until startSettled, and recover refuses it during
 * that time.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.sync.Mutex
import java.util.Collections

class BondImportModeLease(private val store: BondImportModeStore) {
    /**
     * set takes an admission predicate, and this class passes a check that the attempt is still
     * valid.
     */
    interface Port {
        val connection: String
        fun current(): Boolean
        fun free(): Boolean
        suspend fun read(): Mr20DeviceRecordingMode
        suspend fun consent(): Boolean
        suspend fun set(
            mode: Mr20DeviceRecordingMode,
            admission: () -> Boolean
        ): Mr20DeviceRecordingMode?
    }

    private val mutex = Mutex()
    private val admitting = Collections.synchronizedSet(mutableSetOf<BondImportModeScope>())
    /**
     * Holds the connection that owns the temporary MANUAL mode for each scope, which is what
     * hasTemporaryManualMode compares against.
     */
    private val activeConnections =
        Collections.synchronizedMap(mutableMapOf<BondImportModeScope, String>())
    private val revisions = Collections.synchronizedMap(mutableMapOf<BondImportModeScope, Long>())
    private val overrides = Collections.synchronizedSet(mutableSetOf<BondImportModeScope>())

    fun hasTemporaryManualMode(scope: BondImportModeScope, connection: String) =
        activeConnections[scope] == connection

    suspend fun prepare(scope: BondImportModeScope, explicit: Boolean, port: Port): Boolean {
        if (!mutex.tryLock()) return false
        admitting += scope
        var admitted = false
        return try {
            discardOverride(scope)
            // A user change bumps the revision and invalidates this attempt.
            val revision = revisions[scope] ?: 0L
            fun current() = port.current() && (revisions[scope] ?: 0L) == revision
            if (!current()) return false
            val record = store.read(scope)
            // The record already belongs to this connection, so it is reused rather than switched
            // again.
            if (record != null && activeConnections[scope] == port.connection) {
                admitted = true
                return true
            }
            // A record left by another connection is reverted first, and the attempt fails if that
            // revert fails.
            if (record != null && !restore(scope, port)) return false
            // A non-explicit attempt only clears leftovers and never changes the mode.
            if (!explicit) {
                admitted = true
                return true
            }
            if (!port.free()) return false
            val previous = port.read()
            // MANUAL chosen earlier is admitted with no record, so restore will not later force it
            // to SMART.
            if (previous == Mr20DeviceRecordingMode.MANUAL) {
                return current().also { admitted = it }
            }
            // current() is rechecked around consent because a user change during that suspension
            // bumps the revision.
            if (!current() || !port.consent() || !current() || !port.free()) return false
            if (port.read() != Mr20DeviceRecordingMode.SMART || !current()) return false

            val active = BondImportModeRecord(scope)
            // The record is written before set, so recover can revert a switch that fails partway.
            store.write(active)
            fun stillActive() = current() && store.read(scope) == active
            if (!stillActive()) return false
            if (port.set(Mr20DeviceRecordingMode.MANUAL, ::stillActive) !=
                Mr20DeviceRecordingMode.MANUAL
            ) {
                return false
            }
            if (!stillActive()) return false

            activeConnections[scope] = port.connection
            admitted = true
            true
        } finally {
            // Only a failed attempt leaves admitting; a success stays until startSettled.
            if (!admitted) admitting -= scope
            mutex.unlock()
        }
    }

    fun startSettled(scope: BondImportModeScope) {
        admitting -= scope
    }

    suspend fun recover(scope: BondImportModeScope, port: Port): Boolean {
        if (scope in admitting || !mutex.tryLock()) return false
        return try {
            restore(scope, port)
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun restore(scope: BondImportModeScope, port: Port): Boolean {
        if (scope in overrides) {
            if (!port.current()) return false
            discardOverride(scope)
            return true
        }
        // With no record there is nothing to undo, which counts as success.
        val record = store.read(scope) ?: return true
        if (!port.current() || !port.free()) return false
        val revision = revisions[scope] ?: 0L
        val current = port.read()
        fun stillRecorded() =
            port.current() && (revisions[scope] ?: 0L) == revision && store.read(scope) == record
        if (!stillRecorded()) return false
        // The device is only written when it is in MANUAL; otherwise the record is just removed.
        if (current == Mr20DeviceRecordingMode.MANUAL &&
            port.set(Mr20DeviceRecordingMode.SMART, ::stillRecorded) !=
            Mr20DeviceRecordingMode.SMART
        ) {
            return false
        }
        if (!stillRecorded()) return false
        store.remove(record)
        activeConnections -= scope
        return true
    }

    private fun discardOverride(scope: BondImportModeScope) {
        if (scope !in overrides) return
        store.read(scope)?.let { store.remove(it) }
        overrides -= scope
    }

    fun userChanged(scope: BondImportModeScope) {
        // The increment is locked so concurrent calls cannot lose a bump; a prepare that saw 0
        // sees 1 and fails current().
        synchronized(revisions) { revisions[scope] = (revisions[scope] ?: 0L) + 1 }
        overrides += scope
        activeConnections -= scope
        // With the record gone, a later restore finds nothing and does not revert the user's mode.
        discardOverride(scope)
    }
}
