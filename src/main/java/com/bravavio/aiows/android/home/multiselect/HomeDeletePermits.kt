/*
 * Tracks which home delete requests this process currently holds a permit for, keyed by owner and
 * request id. It also decides whether card-trash deletion tasks tied to a home request may be
 * observed or applied. activate stores a context after checking it, owns and ownsOriginals read it
 * back and drop stale entries, and retire removes it. mayObserveOriginal combines the live account
 * context, the journal and any stored proof before letting a task through.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import com.bravavio.aiows.android.box.filesync.DeviceDeletionSource
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.RoomDeviceDeletionPersistence
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import java.util.concurrent.ConcurrentHashMap

object HomeDeletePermits {
    /**
     * Shared across threads; a later activate for the same key replaces the earlier context.
     */
    private val permits = ConcurrentHashMap<Key, HomeDeleteContext>()

    fun activate(record: HomeDeleteRecord, context: HomeDeleteContext) {
        // Throws IllegalStateException unless the context belongs to the record's owner and is
        // still current.
        check(record.owner == context.owner && context.isCurrent())
        permits[Key(record.owner, record.id)] = context
    }

    fun owns(record: HomeDeleteRecord): Boolean {
        val key = Key(record.owner, record.id)
        val context = permits[key] ?: return false
        if (context.isCurrent()) {
            return true
        }
        // The two-argument remove deletes only if the key still maps to this stale context, so a
        // newer context activated meanwhile is kept.
        permits.remove(key, context)
        return false
    }

    fun ownsOriginals(record: HomeDeleteRecord): Boolean {
        // A permit whose token generation differs from confirmedGeneration still owns the record
        // but not its originals.
        return owns(record) &&
            permits[Key(record.owner, record.id)]?.token?.generation == record.confirmedGeneration
    }

    fun retire(record: HomeDeleteRecord) {
        permits.remove(Key(record.owner, record.id))
    }

    suspend fun mayApplyCardState(context: Context, cardId: String): Boolean {
        val coordinator = FileSyncCoordinator.getInstance(context).deletionCoordinator
        // all() on an empty list is true, so a card with no home-request trash task may always
        // apply state.
        return coordinator.repository.refresh()
            .filter { it.source == DeviceDeletionSource.CARD_TRASH }
            .filter { task -> task.homeRequestId != null && task.cards.any { it.cardId == cardId } }
            .all { task -> mayObserveOriginal(context, task, explicitReadOnly = false) }
    }

    /**
     * The task must match every identity field and belong to the request, either by homeRequestId
     * or through preparedTaskIds. Then some original must share its target, its proof id and its
     * card id set. For example, an original proofId p1 matches task proof p1 or deletion-copy-p1.
     */
    internal fun matchesOriginalTask(record: HomeDeleteRecord, task: DeviceDeletionTask): Boolean {
        if (!record.originalsRequired ||
            task.source != DeviceDeletionSource.CARD_TRASH ||
            task.accountGeneration != record.confirmedGeneration ||
            task.ownerFingerprint != record.owner.fingerprint ||
            task.homeApiOrigin != record.owner.apiOrigin ||
            task.homeRequestId == null ||
            (task.homeRequestId != record.id && task.id !in record.preparedTaskIds)
        ) {
            return false
        }
        return record.originals.any { original ->
            original.target == task.target &&
                task.proofId in setOf(original.proofId, "deletion-copy-${original.proofId}") &&
                task.cards.map { it.cardId }.toSet() == original.cardIds.toSet()
        }
    }

    suspend fun mayObserveOriginal(
        context: Context,
        task: DeviceDeletionTask,
        explicitReadOnly: Boolean
    ): Boolean {
        // Tasks outside card trash or without a home request are not gated.
        if (task.source != DeviceDeletionSource.CARD_TRASH || task.homeRequestId == null) {
            return true
        }
        val current = HomeDeleteContext.capture(context) ?: return false
        if (task.ownerFingerprint != current.owner.fingerprint ||
            task.homeApiOrigin != current.owner.apiOrigin
        ) {
            return false
        }
        // Read-only observers only need the owner to match.
        if (explicitReadOnly) {
            return true
        }
        // Any exception while reading the journal or the proof yields false.
        return runCatching {
            val journal = HomeDeleteJournal(HomeDeleteJournalStore(context))
            val scan = journal.readAll(current.owner)
            val proof = task.proofId?.let { proofId ->
                RoomDeviceDeletionPersistence(HeraLedgerDatabase.getInstance(context))
                    .proof(proofId, task.ownerFingerprint)
            }
            scan.records.any { record ->
                record.phase != HomeDeletePhase.CANCELLED &&
                    ownsOriginals(record) &&
                    matchesOriginalTask(record, task) &&
                    record.originals.any { original ->
                        original.target == task.target &&
                            (task.phase.mayHaveSent || proof?.let(original.evidence::matches) == true)
                    }
            }
        }.getOrDefault(false)
    }

    private data class Key(
        val owner: HomeDeleteOwner,
        val requestId: String
    )
}
