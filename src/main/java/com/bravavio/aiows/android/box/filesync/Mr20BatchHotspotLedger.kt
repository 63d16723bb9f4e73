/*
 * Tracks hotspot preparations for a single import task, along with deferred, failed and
 * manual-only flags. Only the most recent task is remembered. Calls with a different identity
 * either report nothing or take over the ledger. `record` adds a preparation. `deferOnce` and
 * `refundUnopened` give one back, and `markFailed` and `reset` set terminal flags that
 * `admitsAutomatic` reads.
 */
package com.bravavio.aiows.android.box.filesync

class Mr20BatchHotspotLedger {
    @Volatile private var task: ImportTaskIdentity? = null
    @Volatile private var count = 0
    @Volatile private var deferred = false
    @Volatile private var failed = false
    @Volatile private var manualOnly = false

    /**
     * Returns 0 for any task other than the one held.
     */
    fun preparations(identity: ImportTaskIdentity): Int =
        if (task?.sameTask(identity) == true) count else 0

    fun record(identity: ImportTaskIdentity) {
        // Moving to a new task clears every flag. `preparations` then returns 0, so the count
        // restarts at 1.
        if (task?.sameTask(identity) != true) {
            deferred = false
            failed = false
            manualOnly = false
        }
        count = preparations(identity) + 1
        task = identity
    }

    /**
     * Works at most once per task, because `deferred` is only cleared when another task takes over
     * or on `reset`. It also refuses after a failure or when nothing has been counted.
     */
    fun deferOnce(identity: ImportTaskIdentity): Boolean {
        val current = task
        if (current?.sameTask(identity) != true || deferred || failed || count <= 0) {
            return false
        }
        deferred = true
        count -= 1
        return true
    }

    fun markFailed(identity: ImportTaskIdentity) {
        if (task?.sameTask(identity) != true) {
            task = identity
            deferred = false
            count = 0
        }
        // A failure always counts as at least one preparation.
        count = maxOf(count, 1)
        failed = true
    }

    fun failed(identity: ImportTaskIdentity): Boolean =
        task?.sameTask(identity) == true && failed

    fun taskMatches(identity: ImportTaskIdentity): Boolean =
        task?.sameTask(identity) == true

    fun admitsAutomatic(identity: ImportTaskIdentity): Boolean =
        taskMatches(identity) && !manualOnly && !failed(identity)

    fun getManualOnly(): Boolean = manualOnly

    /**
     * Leaves the task in manual-only mode. Only a `record` for a different task clears this, so
     * `admitsAutomatic` stays false for this task.
     */
    fun reset(identity: ImportTaskIdentity) {
        task = identity
        count = 0
        deferred = false
        failed = false
        manualOnly = true
    }

    fun refundUnopened(identity: ImportTaskIdentity) {
        val current = task
        if (current?.sameTask(identity) == true && !failed && count > 0) {
            count -= 1
        }
    }

    /**
     * Matches on task ID and a case-insensitive MAC rather than `sameTask`.
     */
    fun spentFor(taskId: String, deviceMac: String): Boolean {
        val current = task
        return current != null && current.taskId == taskId &&
            current.deviceMac.equals(deviceMac, ignoreCase = true) &&
            count >= 1
    }
}
