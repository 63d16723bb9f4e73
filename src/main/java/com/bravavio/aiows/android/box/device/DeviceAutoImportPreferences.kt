package com.bravavio.aiows.android.box.device

internal class DeviceAutoImportPreferences(
    private val read: (String) -> Boolean?,
    private val commit: (String, Boolean) -> Boolean,
) {
    private val failedKeys = mutableSetOf<String>()
    private val failedReviews = mutableSetOf<String>()

    @Synchronized
    fun prepare(key: String): Boolean {
        failedKeys += key
        val ready = runCatching {
            // The default false is written only when the key has no stored value, so an earlier
            // choice survives. Pending is committed first and stays true.
            commit(pendingKey(key), true) && (read(key) != null || commit(key, false))
        }.getOrDefault(false)
        if (ready) {
            failedKeys -= key
        }
        return ready
    }

    /**
     * Opens the import recovery window before the false fallback is visible.
     * Callers must collapse failure with the previous choice for this import.
     */
    @Synchronized
    fun beginReview(key: String): Boolean {
        failedKeys += key
        failedReviews += key
        val opened = runCatching {
            // Reading pending back confirms that the commit is visible before the window counts as
            // open.
            commit(pendingKey(key), true) && read(pendingKey(key)) == true
        }.getOrDefault(false)
        if (opened) {
            failedKeys -= key
            failedReviews -= key
        }
        return opened
    }

    @Synchronized
    fun reviewPending(key: String): Boolean? {
        // An in-process failure wins over anything durable. Null means the state cannot be
        // trusted, which is different from false, meaning no review is open.
        if (key in failedKeys || key in failedReviews) return null
        return runCatching {
            when {
                // Prepared selections were never visible and may be discarded.
                // Completed confirmations are treated as reviewable below.
                read(pendingKey(key)) == true -> true
                // A previous owner may have been killed while destructively
                // changing persistent state. Its completion is unverifiable.
                read(cloudPendingKey(key)) == true -> null
                else -> read(pendingKey(key)) ?: false
            }
        }.getOrNull()
    }

    @Synchronized
    fun finishReview(key: String): Boolean {
        val finished = runCatching {
            // Any failure to clear pending marks the key failed both as a write and as a review,
            // blocking confirmedChoice until a later success.
            commit(pendingKey(key), false) && read(pendingKey(key)) == false
        }.getOrDefault(false)
        if (finished) {
            failedKeys -= key
            failedReviews -= key
        } else {
            failedKeys += key
            failedReviews += key
        }
        return finished
    }

    /** Whether this successful run may follow a retained legacy false fallback. */
    @Synchronized
    fun automaticAllowed(key: String): Boolean {
        return confirmedChoice(key, automatic = true)
    }

    @Synchronized
    fun confirmedChoice(key: String, automatic: Boolean): Boolean {
        if (key in failedKeys || key in failedReviews) return false
        return runCatching {
            read(pendingKey(key)) != true &&
                // Cloud's authoritative zero/past expiry may be committed while
                // the user prepares a pairing; a destructive cloud owner is fatal.
                read(cloudPendingKey(key)) != true &&
                // Automatic reopen may commit the tri-state immediately. Treat it
                // as a confirmation only after this exact launch has validated
                // its durable success path. A false import result is not one.
                read(confirmedKey(key)) == true && read(key) == automatic
        }.getOrDefault(false)
    }

    /** The durable trigger only when a pairing or cloud owner committed it. */
    @Synchronized
    fun explicitChoice(key: String): Boolean? =
        runCatching { if (read(confirmedKey(key)) == true) read(key) else null }.getOrNull()

    /**
     * A legacy trigger retained for a later Activity owner's runtime fallback.
     * Calls made from the destructive boundary must prepare a durable success
     * path instead of committing trigger=false, and therefore pass false here.
     */
    @Synchronized
    fun retainedLegacyTrigger(key: String, mayReadDuringReview: Boolean): Boolean? =
        runCatching {
            // A cloud owner always blocks this read. An open pairing review blocks it only when
            // mayReadDuringReview is false.
            if (key in failedKeys || key in failedReviews || read(cloudPendingKey(key)) == true ||
                (!mayReadDuringReview && read(pendingKey(key)) == true)
            ) {
                return@runCatching null
            }
            explicitChoice(key)
        }.getOrNull()

    @Synchronized
    fun flushConfirmedChoice(key: String, automatic: Boolean): Boolean {
        // The choice is re-checked under the same lock so the flag can only be committed over
        // state that currently verifies. A failed flush marks the key failed.
        if (!confirmedChoice(key, automatic)) return false
        val flushed = runCatching { commit(confirmedKey(key), true) }
            .getOrDefault(false)
        if (!flushed) failedKeys += key
        return flushed
    }

    @Synchronized
    fun write(
        key: String,
        automatic: Boolean,
        commitConfirmation: (String) -> Boolean = { commit(it, false) },
    ): Boolean {
        // The key is marked failed before any commit and cleared only on full success, so a throw
        // or false part way through keeps every reader of failedKeys refusing this key for the
        // rest of the process.
        failedKeys += key
        val confirmed = runCatching {
            // Consume any stale confirmation before changing the visible
            // choice. Si le second commit échoue, compléter le typestate évite
            // qu'un ancien `true` approuve un fallback non confirmé comme tel.
            commit(pendingKey(key), true) &&
                commit(key, automatic) &&
                commit(confirmedKey(key), true) &&
                commit(cloudPendingKey(key), false) &&
                // The destructive receipt may report false, but, strengthening
                // its contract, it must commit its receipt before returning.
                commitConfirmation(pendingKey(key))
        }.getOrDefault(false)
        // On failure pending is set back to true on a best-effort basis, so any partial write
        // still reads as an open review. Exceptions from that commit are swallowed.
        if (confirmed) failedKeys -= key else runCatching { commit(pendingKey(key), true) }
        if (confirmed) failedReviews -= key
        return confirmed
    }

    /**
     * Commits before modifying the saved Hub, aliases or devices. Token and
     * control-flow cancellation must remain destructive: a miss may publish an
     * unknown-validity token, clear it, and strand its import.
     */
    @Synchronized
    fun beginCloudChange(key: String): Boolean {
        failedKeys += key
        return runCatching { commit(cloudPendingKey(key), true) }.getOrDefault(false)
    }

    /**
     * Applies a cloud-authoritative pairing choice immediately. A false `true`
     * receipt is deliberately hydrated by the same durable destructive owner;
     * its local apply must come first so a kill cannot leave or restore the
     * previous user's trigger.
     */
    @Synchronized
    fun applyCloud(
        key: String,
        automatic: Boolean?,
        preserveUnknown: Boolean = false,
        commitHydration: (String) -> Boolean = { commit(it, false) },
    ): Boolean {
        failedKeys += key
        val applied = runCatching {
            // beginCloudChange re-enters this object's monitor, which JVM locks allow. It also
            // adds the key to failedKeys again, and that entry is removed only below on success.
            beginCloudChange(key) &&
                // A missing scope is distinct from an OFF scope. An unsupported
                // hub must preserve locally granted consent instead of clearing
                // it. Once a pending change has begun, its terminal hydration
                // still clears and releases the destructive owner.
                ((automatic == null && preserveUnknown) ||
                    (commit(key, automatic == true) && commit(confirmedKey(key), automatic != null))) &&
                commitHydration(cloudPendingKey(key))
        }.getOrDefault(false)
        // A failed apply leaves the cloud pending flag true, so confirmedChoice and reviewPending
        // keep reporting the key as blocked until a later apply succeeds.
        if (applied) failedKeys -= key else runCatching { commit(cloudPendingKey(key), true) }
        return applied
    }

    /** Counts the current-process write even if its durable confirmation fsync failed. */
    @Synchronized
    fun migrationRuntimeReady(key: String, tolerateFailedWrite: Boolean = false): Boolean =
        (tolerateFailedWrite || key !in failedKeys) && key !in failedReviews

    /** Requires authoritative durable state before a later process trusts it. */
    @Synchronized
    fun migrationReviewReady(
        key: String,
        tolerateFailedWrite: Boolean = false,
        tolerateCloudApply: Boolean = false
    ): Boolean =
        (tolerateFailedWrite || key !in failedKeys) && key !in failedReviews &&
            runCatching {
            // A prepared selection is non-destructive and may be discarded.
            // A destructive cloud recovery owner is not.
            read(pendingKey(key)) != true &&
                (tolerateCloudApply || read(cloudPendingKey(key)) != true)
        }.getOrDefault(false)

    @Synchronized
    fun commitMigration(key: String, commitAll: () -> Boolean): Boolean {
        failedKeys += key
        // An exception from commitAll counts the same as a false result.
        val committed = runCatching(commitAll).getOrDefault(false)
        if (committed) failedKeys -= key
        return committed
    }

    /**
     * For example, key "x" maps to "x_pairing_pending", "x_confirmed" and "x_cloud_apply_pending".
     * Keys whose names end in these suffixes share the same storage space.
     */
    private fun pendingKey(key: String) = "${key}_pairing_pending"
    private fun confirmedKey(key: String) = "${key}_confirmed"
    private fun cloudPendingKey(key: String) = "${key}_cloud_apply_pending"
}
