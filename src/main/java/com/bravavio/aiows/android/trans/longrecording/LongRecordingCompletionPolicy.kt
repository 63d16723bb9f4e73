/*
 * Keeps the list of long-recording completion batches as immutable values: each function takes the
 * current list and returns a new one built with copy, so callers must store the result. Entries
 * are matched by key plus lifecycle. begin adds a batch of candidates not yet seen, attempt marks
 * matches, ready fills in card and raw details only on attempted entries, and finish drops
 * selected entries that were never attempted. close, displayed and compact record what has been
 * dismissed or shown, and visible filters the list down to unread entries for a scope.
 */
package com.bravavio.aiows.android.trans.longrecording

object LongRecordingCompletionPolicy {
    fun begin(
        existing: List<LongRecordingCompletionBatch>,
        id: String,
        selected: List<LongRecordingCompletionCandidate>,
    ): List<LongRecordingCompletionBatch> {
        // A candidate counts as new only if no entry in any existing batch has the same key and
        // lifecycle; duplicates inside selected itself are kept. For example, existing holding
        // ("a",1) and selected ("a",1),("a",2) yields one new batch with only ("a",2).
        val newEntries = selected.filter { candidate ->
            existing.none { batch -> batch.entries.any { it.key == candidate.key && it.lifecycle == candidate.lifecycle } }
        }
        // Returning the list unchanged avoids appending an empty batch, and the given id then goes
        // unused.
        if (newEntries.isEmpty()) return existing
        return existing + LongRecordingCompletionBatch(id, newEntries)
    }

    fun attempt(
        existing: List<LongRecordingCompletionBatch>,
        key: String,
        lifecycle: Long,
    ): List<LongRecordingCompletionBatch> {
        // Every matching entry in every batch is marked, not just the first.
        return existing.map { batch ->
            batch.copy(entries = batch.entries.map { candidate ->
                if (candidate.key == key && candidate.lifecycle == lifecycle) candidate.copy(attempted = true) else candidate
            })
        }
    }

    fun finish(
        existing: List<LongRecordingCompletionBatch>,
        selected: Set<Pair<String, Long>>,
    ): List<LongRecordingCompletionBatch> {
        // Only entries that are both selected and still unattempted are removed, so attempted
        // entries survive; batches left with no entries are dropped.
        return existing.mapNotNull { batch ->
            val entries = batch.entries.filterNot { !it.attempted && selected.contains(it.key to it.lifecycle) }
            batch.copy(entries = entries).takeIf { it.entries.isNotEmpty() }
        }
    }

    // Clears the local recording details of entries that are already shown, dismissed or closed.
    fun compact(existing: List<LongRecordingCompletionBatch>): List<LongRecordingCompletionBatch> {
        // Only entries with a rawId change: their duration becomes zero and the device MAC becomes
        // null, while all other fields are kept. The MAC is compared through canonicalMac, the
        // same form close stores in closedDeviceMacs.
        return existing.map { batch ->
            batch.copy(entries = batch.entries.map { candidate ->
                if (candidate.rawId != null &&
                    (batch.closed || candidate.dismissed ||
                        candidate.displayedRawId == candidate.rawId ||
                        LongRecordingReviewPresentation.canonicalMac(candidate.origin.deviceMac) in batch.closedDeviceMacs)
                ) {
                    candidate.copy(
                        durationSeconds = 0L,
                        origin = candidate.origin.copy(deviceMac = null),
                    )
                } else {
                    candidate
                }
            })
        }
    }

    fun close(
        existing: List<LongRecordingCompletionBatch>,
        ids: Set<String>,
        scope: LongRecordingReviewScope = LongRecordingReviewScope(),
    ): List<LongRecordingCompletionBatch> {
        // Batches whose id is not in ids are returned as they are.
        return existing.map { batch ->
            if (batch.id !in ids) return@map batch
            batch.copy(
                entries = batch.entries.map { candidate ->
                    if (LongRecordingReviewPresentation.includes(scope, candidate.origin)) {
                        // Entries the scope includes are marked dismissed, whether or not the
                        // whole batch closes.
                        candidate.copy(dismissed = true)
                    } else {
                        candidate
                    }
                },
                closed = batch.closed || !scope.bondOnly,
                closedDeviceMacs = if (scope.bondOnly) {
                    (batch.closedDeviceMacs + listOfNotNull(LongRecordingReviewPresentation.canonicalMac(scope.deviceMac))).distinct()
                } else {
                    batch.closedDeviceMacs
                },
            )
        }
    }

    fun displayed(
        existing: List<LongRecordingCompletionBatch>,
        cardId: String,
        rawId: String,
    ): List<LongRecordingCompletionBatch> {
        // Any entry in any batch with this cardId gets the rawId, which compact later compares
        // against the entry's own rawId.
        return existing.map { batch ->
            batch.copy(entries = batch.entries.map { candidate ->
                if (candidate.cardId == cardId) candidate.copy(displayedRawId = rawId) else candidate
            })
        }
    }

    fun ready(
        existing: List<LongRecordingCompletionBatch>,
        key: String,
        lifecycle: Long,
        cardId: String,
        taskId: String?,
        rawId: String,
        origin: LongRecordingReviewOrigin,
        objectKey: String? = null,
    ): List<LongRecordingCompletionBatch> {
        return existing.map { batch ->
            batch.copy(entries = batch.entries.map { candidate ->
                if (candidate.key == key && candidate.lifecycle == lifecycle && candidate.attempted) {
                    // A null objectKey keeps the old one, but taskId is always replaced, even by
                    // null.
                    candidate.copy(cardId = cardId, objectKey = objectKey ?: candidate.objectKey, taskId = taskId, origin = origin, rawId = rawId)
                } else {
                    candidate
                }
            })
        }
    }

    fun visible(
        existing: List<LongRecordingCompletionBatch>,
        scope: LongRecordingReviewScope,
    ): List<LongRecordingCompletionBatch> {
        // Closed batches vanish entirely, whatever their entries hold.
        return existing
            .filterNot { it.closed }
            .mapNotNull { batch ->
                val entries = batch.entries.filter {
                    // An entry must be unread, inside the scope, and from a device MAC not closed
                    // for this batch; batches left empty are dropped.
                    it.unread &&
                        LongRecordingReviewPresentation.includes(scope, it.origin) &&
                        LongRecordingReviewPresentation.canonicalMac(it.origin.deviceMac) !in batch.closedDeviceMacs
                }
                batch.copy(entries = entries).takeIf { it.entries.isNotEmpty() }
            }
    }
}
