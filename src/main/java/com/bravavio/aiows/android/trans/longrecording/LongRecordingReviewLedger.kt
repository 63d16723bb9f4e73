/*
 * Keeps each owner's long-recording review entries in the given persistence. Every method reads
 * the owner's list, changes entries through copy (matched by key, and often by lifecycle and state
 * flags as well) and writes the whole list back. All methods are synchronized on the ledger
 * instance, so one instance never interleaves two of these read-modify-write steps. The
 * confirmation path runs beginSourcePreflight, then bindPreflightSource and submitPreflight with
 * the generation it returned, and submitPreflight moves the entry to "submitting". The discard and
 * restore methods bump lifecycle, so callers holding an older lifecycle stop matching.
 */
package com.bravavio.aiows.android.trans.longrecording

import com.google.gson.Gson
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest

class LongRecordingReviewLedger(
    private val persistence: LongRecordingReviewPersistence
) {
    @Synchronized
    fun entries(owner: String): List<LongRecordingReviewEntry> {
        // Stored entries whose owner field differs from the requested owner are dropped here.
        // Every method writes back a list derived from this result, so such entries do not survive
        // the next write.
        return persistence.read(owner).filter { it.owner == owner }
    }

    @Synchronized
    fun save(
        entry: LongRecordingReviewEntry,
        reopenCompletedSession: Boolean = false,
        reopenRestored: Boolean = false
    ): LongRecordingReviewEntry {
        // Matching is by key only. Lifecycle is compared separately below, so a caller's stale
        // lifecycle blocks reopening but not the save itself.
        val existingEntries = entries(entry.owner)
        val existing = existingEntries.firstOrNull { it.key == entry.key }
        val lifecycleMatches = existing == null || existing.lifecycle == entry.lifecycle
        // Example: the stored entry has a sessionRequestJson and a null taskId, and the incoming
        // entry carries taskId "t1" with reopenCompletedSession true. The result is completed =
        // false, while lifecycle and the other stored flags are kept.
        val shouldReopen = lifecycleMatches && (
            (reopenCompletedSession && existing?.sessionRequestJson != null &&
                existing.taskId == null && entry.taskId != null) ||
                (reopenRestored && existing?.restored == true && entry.taskId != null)
            )
        // Ledger-owned state is kept from the stored entry when there is one
        val saved = entry.copy(
            lifecycle = existing?.lifecycle ?: entry.lifecycle,
            cardId = existing?.cardId ?: entry.cardId,
            taskId = existing?.taskId ?: entry.taskId,
            approved = existing?.approved ?: entry.approved,
            retired = existing?.retired ?: entry.retired,
            completed = if (shouldReopen) false else existing?.completed ?: entry.completed,
            discarded = existing?.discarded ?: entry.discarded,
            restored = if (reopenRestored && lifecycleMatches && entry.taskId != null) false else existing?.restored ?: entry.restored,
            reviewOnRestore = existing?.reviewOnRestore ?: entry.reviewOnRestore
        )
        // The saved entry is appended after the other entries, so list order changes on every save
        // of an existing key.
        persistence.write(entry.owner, existingEntries.filterNot { it.key == entry.key } + saved)
        return saved
    }

    @Synchronized
    fun updateReimportBody(
        owner: String,
        key: String,
        lifecycle: Long,
        body: String,
        duration: Long,
        keys: List<String>,
        sources: List<LongRecordingDeviceSource>,
        freeze: Boolean
    ): LongRecordingReviewEntry {
        val entries = entries(owner)
        // single throws NoSuchElementException when nothing matches and IllegalArgumentException
        // when more than one entry matches. A discarded, completed or lifecycle-mismatched entry
        // therefore makes the call fail rather than no-op.
        val current = entries.single {
            it.key == key && it.lifecycle == lifecycle && !it.discarded && !it.completed
        }
        // associateBy keeps the last value per deviceFileKey, so an incoming source replaces a
        // stored one with the same key while keeping its first position. Example: stored [a1, b1]
        // plus incoming [b2, c2] gives [a1, b2, c2].
        val mergedSources = (current.deviceSources.orEmpty() + sources)
            .associateBy { it.deviceFileKey }
            .values.toList()
        // If the entry is approved or has a confirmation in flight, and the caller is not
        // freezing, only the sources are merged. The already submitted body is left untouched.
        val preserveSubmittingBody = (
            current.approved ||
                (
                    current.confirmationRequestJson != null &&
                        current.confirmationState in setOf("source_preflight", "submitting", "unknown")
                    )
            ) && !freeze
        // This is the same in-flight test, but with freeze set and a confirmation body present.
        // The stored body is kept and the entry is forced back to approved and "submitting".
        val preserveReviewGuard = (
            current.approved ||
                (
                    current.confirmationRequestJson != null &&
                        current.confirmationState in setOf("source_preflight", "submitting", "unknown")
                    )
            ) && current.confirmationRequestJson != null && freeze
        // Example for the last branch: the entry is unapproved in "draft" and freeze is true. The
        // body goes into both JSON fields, approved becomes true and the state becomes
        // "submitting". With freeze false, the confirmation body is cleared and the state returns
        // to "draft".
        val updated = when {
            preserveSubmittingBody -> current.copy(deviceSources = mergedSources)
            preserveReviewGuard -> current.copy(
                approved = true,
                error = null,
                deviceSources = mergedSources,
                confirmationState = "submitting"
            )
            else -> current.copy(
                sessionRequestJson = body,
                confirmationRequestJson = if (freeze) body else null,
                durationSeconds = duration,
                deviceFileKeys = keys,
                deviceSources = mergedSources,
                approved = freeze,
                error = null,
                confirmationState = if (freeze) "submitting" else "draft"
            )
        }
        // The write replaces by key alone. The lifecycle check happens only when current is
        // selected.
        persistence.write(owner, entries.map { if (it.key == key) updated else it })
        return updated
    }

    @Synchronized
    fun beginSourcePreflight(
        owner: String,
        key: String,
        lifecycle: Long,
        body: String,
        duration: Long,
        keys: List<String>,
        sources: List<LongRecordingDeviceSource>
    ): LongRecordingReviewEntry {
        val entries = entries(owner)
        // Approved entries are rejected, so a submitted confirmation cannot re-enter preflight.
        val current = entries.single {
            it.key == key && it.lifecycle == lifecycle &&
                !it.discarded && !it.completed && !it.approved
        }
        // A repeated call is idempotent. It keeps the current generation, body and sources, so a
        // generation handed out earlier stays valid.
        if (current.confirmationState == "source_preflight") {
            return current
        }
        // The generation must still be incrementable
        check(current.confirmationGeneration != Long.MAX_VALUE)
        // Sources are replaced here rather than merged. Example: generation 4 becomes 5, and
        // bindPreflightSource and submitPreflight must then be called with 5.
        val updated = current.copy(
            durationSeconds = duration,
            deviceFileKeys = keys,
            sessionRequestJson = body,
            approved = false,
            error = null,
            deviceSources = sources,
            confirmationRequestJson = body,
            confirmationState = "source_preflight",
            confirmationGeneration = current.confirmationGeneration + 1
        )
        persistence.write(owner, entries.map { if (it.key == key) updated else it })
        return updated
    }

    @Synchronized
    fun bindPreflightSource(
        owner: String,
        key: String,
        lifecycle: Long,
        generation: Long,
        body: String
    ): LongRecordingReviewEntry {
        val entries = entries(owner)
        // Only the exact generation from beginSourcePreflight matches. A stale generation makes
        // single throw.
        val current = entries.single {
            it.key == key && it.lifecycle == lifecycle &&
                !it.discarded && !it.completed && !it.approved &&
                it.confirmationState == "source_preflight" &&
                it.confirmationGeneration == generation
        }
        // requireNotNull throws IllegalArgumentException if the preflight has no stored body.
        val fact = requireNotNull(current.confirmationRequestJson)
        val gson = Gson()
        // Both bodies are parsed into RecordingSessionRequest and compared after nulling the two
        // source fields. Any other difference makes check throw IllegalStateException before
        // anything is written.
        val acceptedBody = gson.fromJson(fact, RecordingSessionRequest::class.java)
        val sourceBody = gson.fromJson(body, RecordingSessionRequest::class.java)
        // Only the source fields may differ from the stored request
        check(
            acceptedBody.copy(sourceReference = null, sourceLocator = null) ==
                sourceBody.copy(sourceReference = null, sourceLocator = null)
        )
        // A stored sourceReference of "owned_device" cannot be changed to another value by the new
        // body.
        if (acceptedBody.sourceReference == "owned_device") {
            check(sourceBody.sourceReference == "owned_device")
        }
        // The checked body replaces both JSON fields. State and generation stay unchanged for
        // submitPreflight.
        val updated = current.copy(
            sessionRequestJson = body,
            confirmationRequestJson = body
        )
        persistence.write(owner, entries.map { if (it.key == key) updated else it })
        return updated
    }

    @Synchronized
    fun submitPreflight(
        owner: String,
        key: String,
        lifecycle: Long,
        generation: Long
    ): LongRecordingReviewEntry {
        val entries = entries(owner)
        // Unlike the earlier preflight steps, approved is not required to be false here. A second
        // call with the same generation succeeds again and rewrites the same state.
        val current = entries.single {
            it.key == key && it.lifecycle == lifecycle && !it.discarded && !it.completed &&
                it.confirmationState == "source_preflight" &&
                it.confirmationGeneration == generation
        }
        val updated = current.copy(
            approved = true,
            error = null,
            confirmationState = "submitting"
        )
        persistence.write(owner, entries.map { if (it.key == key) updated else it })
        return updated
    }

    @Synchronized
    fun settleReimportBody(
        owner: String,
        key: String,
        lifecycle: Long,
        body: String,
        card: String,
        duration: Long,
        keys: List<String>,
        sources: List<LongRecordingDeviceSource>
    ): LongRecordingReviewEntry {
        val entries = entries(owner)
        // Completed entries also match. The entry becomes "accepted" and un-retired, but its
        // completed flag is left as it was.
        val current = entries.single {
            it.key == key && it.lifecycle == lifecycle && !it.discarded
        }
        val mergedSources = (current.deviceSources.orEmpty() + sources)
            .associateBy { it.deviceFileKey }
            .values.toList()
        val updated = current.copy(
            sessionRequestJson = body,
            confirmationRequestJson = body,
            cardId = card,
            durationSeconds = duration,
            deviceFileKeys = keys,
            retired = false,
            error = null,
            deviceSources = mergedSources,
            confirmationState = "accepted"
        )
        persistence.write(owner, entries.map { if (it.key == key) updated else it })
        return updated
    }

    @Synchronized
    fun attachReimportSources(
        owner: String,
        key: String,
        sources: List<LongRecordingDeviceSource>
    ): LongRecordingReviewEntry {
        val entries = entries(owner)
        // Only the key is checked, so discarded or completed entries also get the merged sources.
        val current = entries.single { it.key == key }
        val mergedSources = (current.deviceSources.orEmpty() + sources)
            .associateBy { it.deviceFileKey }
            .values.toList()
        val updated = current.copy(deviceSources = mergedSources)
        persistence.write(owner, entries.map { if (it.key == key) updated else it })
        return updated
    }

    @Synchronized
    fun markConfirmationUnknown(owner: String, key: String, lifecycle: Long, error: String) {
        persistence.write(
            owner,
            entries(owner).map {
                // When no entry matches, the list is written back unchanged and no error is
                // raised.
                if (it.key == key && it.lifecycle == lifecycle && !it.discarded && !it.completed) {
                    it.copy(
                        approved = true,
                        confirmationState = "unknown",
                        error = error
                    )
                } else {
                    it
                }
            }
        )
    }

    @Synchronized
    fun approve(owner: String, key: String): LongRecordingReviewEntry {
        val entries = entries(owner)
        // Discarded entries are always also retired, so they are rejected here too. Lifecycle is
        // not checked.
        val current = entries.firstOrNull { it.key == key && !it.retired && !it.completed }
            ?: throw IllegalArgumentException("Review is no longer available")
        // The state only moves to "submitting" when a confirmation body exists. Otherwise the
        // entry becomes approved with its state untouched.
        val updated = current.copy(
            approved = true,
            error = null,
            confirmationState = if (current.confirmationRequestJson == null) {
                current.confirmationState
            } else {
                "submitting"
            }
        )
        persistence.write(owner, entries.map { if (it.key == key) updated else it })
        return updated
    }

    @Synchronized
    fun waiting(
        owner: String,
        key: String,
        error: String? = null,
        retired: Boolean = false,
        expectedLifecycle: Long? = null
    ) {
        persistence.write(
            owner,
            entries(owner).map {
                // A null expectedLifecycle matches any lifecycle. The error is always overwritten,
                // so the default null clears it.
                if (it.key == key && (expectedLifecycle == null || it.lifecycle == expectedLifecycle)) {
                    it.copy(approved = false, retired = retired, error = error)
                } else {
                    it
                }
            }
        )
    }

    @Synchronized
    fun complete(owner: String, key: String, expectedLifecycle: Long? = null): Boolean {
        val entries = entries(owner)
        // The method returns false without writing when the key is missing, the entry is
        // discarded, or an expected lifecycle differs.
        val existing = entries.firstOrNull { it.key == key } ?: return false
        if (existing.discarded || (expectedLifecycle != null && existing.lifecycle != expectedLifecycle)) {
            return false
        }
        persistence.write(
            owner,
            entries.map {
                if (it.key == key) it.copy(
                    approved = true,
                    completed = true,
                    restored = false,
                    reviewOnRestore = false,
                    error = null,
                    confirmationState = if (it.confirmationRequestJson == null) {
                        it.confirmationState
                    } else {
                        "accepted"
                    }
                ) else it
            }
        )
        return true
    }

    @Synchronized
    fun clearOwner(owner: String) {
        // An empty list is written regardless of what was stored.
        persistence.write(owner, emptyList())
    }

    @Synchronized
    fun discardCard(owner: String, cardId: String) {
        persistence.write(
            owner,
            entries(owner).map {
                if (it.cardId != cardId) {
                    it
                } else {
                    // Each call bumps lifecycle, even for an entry that is already discarded.
                    // reviewOnRestore is computed only on the first discard, as true when the
                    // entry was not completed or was restored. Example: completed true and
                    // restored false gives false, so restoreCard later leaves restored false.
                    it.copy(
                        lifecycle = it.lifecycle + 1,
                        approved = false,
                        discarded = true,
                        reviewOnRestore = if (it.discarded) it.reviewOnRestore else !it.completed || it.restored,
                        completed = true,
                        retired = true,
                        restored = false
                    )
                }
            }
        )
    }

    @Synchronized
    fun retireUnavailable(owner: String, key: String, lifecycle: Long) {
        persistence.write(
            owner,
            entries(owner).map {
                // This marks the entry completed and retired with error "status_changed".
                // Discarded entries are left alone.
                if (it.key == key && it.lifecycle == lifecycle && !it.discarded) {
                    it.copy(
                        approved = false,
                        retired = true,
                        completed = true,
                        error = "status_changed"
                    )
                } else {
                    it
                }
            }
        )
    }

    @Synchronized
    fun discardLocalKey(owner: String, key: String) {
        persistence.write(
            owner,
            entries(owner).map {
                // Unlike discardCard, this leaves reviewOnRestore and restored as they were. It
                // also bumps lifecycle on every call.
                if (it.key != key) it else it.copy(
                    lifecycle = it.lifecycle + 1,
                    approved = false,
                    discarded = true,
                    completed = true,
                    retired = true
                )
            }
        )
    }

    @Synchronized
    fun restoreCard(owner: String, cardId: String) {
        persistence.write(
            owner,
            entries(owner).map {
                // Only discarded entries carrying the card id are restored. They stay completed,
                // and their restored flag comes from the reviewOnRestore value recorded at
                // discard.
                if (it.cardId != cardId || !it.discarded) {
                    it
                } else {
                    it.copy(
                        lifecycle = it.lifecycle + 1,
                        approved = false,
                        completed = true,
                        retired = false,
                        discarded = false,
                        restored = it.reviewOnRestore,
                        error = null
                    )
                }
            }
        )
    }

    @Synchronized
    fun reopenWaiting(owner: String, key: String, expectedLifecycle: Long? = null) {
        persistence.write(
            owner,
            entries(owner).map {
                // This clears every terminal flag but keeps lifecycle, so callers holding the
                // current lifecycle still match afterwards.
                if (it.key == key && !it.discarded &&
                    (expectedLifecycle == null || it.lifecycle == expectedLifecycle)
                ) {
                    it.copy(
                        approved = false,
                        completed = false,
                        retired = false,
                        restored = false,
                        error = null
                    )
                } else {
                    it
                }
            }
        )
    }

    @Synchronized
    fun remove(owner: String, key: String) {
        // Every entry with this key is dropped, whatever its state or lifecycle.
        persistence.write(owner, entries(owner).filterNot { it.key == key })
    }
}
