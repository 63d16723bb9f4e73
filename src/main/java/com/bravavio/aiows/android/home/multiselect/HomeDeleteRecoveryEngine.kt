/*
 * Runs recovery for multi-select home deletions kept in a journal: it checks original-file tasks
 * on the device, sends cloud or per-card deletions, and folds cloud receipts back into per-member
 * states and a record phase. Most entry points capture a fresh HomeDeleteContext, and mutating
 * work takes a per-(owner, id) Mutex. Every write goes through update, which rereads the record,
 * skips no-op transforms, writes through the journal and emits the result on changes. Execution
 * flows from executeOriginal to executeCloud or executeManual, then through prepareOriginals and
 * consumeMembers, and ends in reconcileReceipt or settle. Context and permit checks are repeated
 * after suspensions, so a stale owner fails with IllegalStateException.
 */
package com.bravavio.aiows.android.home.multiselect

import android.content.Context
import com.bravavio.aiows.android.box.filesync.CardDeviceDeletionSelection
import com.bravavio.aiows.android.box.filesync.DeviceDeletionAccount
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import com.bravavio.aiows.android.box.filesync.DeviceDeletionHomeRequest
import com.bravavio.aiows.android.box.filesync.DeviceDeletionIntent
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.box.filesync.OriginalDeleteRecoveryPolicy
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.CloudBatchOperation
import com.bravavio.aiows.android.common.network.bean.CloudSelectionScope
import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import com.bravavio.aiows.android.common.utils.CardDeletionFailureCode
import com.bravavio.aiows.android.common.utils.CardDeletionHelper
import com.bravavio.aiows.android.home.data.SampleCards
import com.bravavio.aiows.android.trans.view.detail.analysis.AnalysisTemplateStore
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * A single process-wide engine that holds only the application context, so no Activity context is
 * kept alive by the singleton.
 */
class HomeDeleteRecoveryEngine private constructor(context: Context) {
    companion object {
        @Volatile private var instance: HomeDeleteRecoveryEngine? = null
        /**
         * Double-checked locking: the volatile read avoids the monitor once the instance exists,
         * and the second check inside synchronized stops two racing callers from each building an
         * engine.
         */
        fun get(context: Context): HomeDeleteRecoveryEngine =
            instance ?: synchronized(this) {
                instance ?: HomeDeleteRecoveryEngine(context.applicationContext).also { instance = it }
            }
    }

    /**
     * UPDATED covers terminal phases, successful runs and dispatch failures recorded as UNKNOWN.
     * NEEDS_RECONFIRMATION covers expired records, unreadable receipts and blocked manual members.
     * ORIGINALS_BLOCKED comes from SourceBlocked, and LOCAL_ENTRY_REQUIRED is returned for LOCAL
     * mode.
     */
    enum class Outcome {
        UPDATED, NEEDS_RECONFIRMATION, ORIGINALS_BLOCKED, LOCAL_ENTRY_REQUIRED
    }

    /**
     * originalBlock is set only together with ORIGINALS_BLOCKED; every other outcome leaves it
     * null.
     */
    data class Execution(
        val record: HomeDeleteRecord,
        val outcome: Outcome,
        val originalBlock: OriginalDeleteRecoveryPolicy.Reason? = null
    )

    data class Review(
        val record: HomeDeleteRecord,
        val snapshot: CloudSelectionSnapshot,
        val selected: List<String>,
        val currentStates: Map<String, String>
    ) {
        /**
         * Members the new selection dropped, in no particular order. For example, members [a, b,
         * c] with selected [a, c] give {b}.
         */
        val changed: Set<String> get() = record.members.filterNot(selected::contains).toSet()
    }

    internal val app: Context = context.applicationContext
    internal val journal = HomeDeleteJournal(HomeDeleteJournalStore(app))
    private val admission = HomeDeleteAdmission(journal)
    internal val cloud = CloudSelectionRepository(app)
    /**
     * Long-running executions run here, not in the caller's coroutine. If the caller is cancelled,
     * only its await is abandoned and the locked work still finishes its journal writes.
     * SupervisorJob keeps one failed execution from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One Mutex per owner and record id, created on first use by lock, so different records
     * proceed in parallel while work on the same record is serialized.
     */
    private val locks = ConcurrentHashMap<Pair<HomeDeleteOwner, String>, Mutex>()
    /**
     * No replay and DROP_OLDEST over 64 slots, so tryEmit in publish never fails or suspends. Slow
     * collectors may miss intermediate records, and new collectors see only later changes.
     */
    private val updates =
        MutableSharedFlow<HomeDeleteRecord>(replay = 0, extraBufferCapacity = 64,
            onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val changes: SharedFlow<HomeDeleteRecord> = updates.asSharedFlow()
    /**
     * Resolved on every access rather than cached.
     */
    private val deletion: DeviceDeletionCoordinator get() = FileSyncCoordinator.getInstance(app).deletionCoordinator

    suspend fun create(
        mode: HomeDeleteMode,
        snapshot: CloudSelectionSnapshot?,
        members: List<String>,
        samples: Set<String>,
        originalsRequired: Boolean,
        sourceSelection: CardDeviceDeletionSelection?,
        parentId: String?,
        contextFresh: HomeDeleteContext,
        undoWindow: Boolean
    ): HomeDeleteRecord = withContext(Dispatchers.IO) {
        createRecord(contextFresh, mode, snapshot, originalsRequired, sourceSelection, parentId, members, samples, undoWindow)
    }

    suspend fun read(id: String) = withContext(Dispatchers.IO) {
        val context = fresh()
        // The journal read may return null for an unknown id. The context is rechecked afterwards
        // so that a result read after an owner change is never returned.
        journal.read(context.owner, id).also { check(context.isCurrent()) }
    }

    suspend fun originalTasks(id: String) = withContext(Dispatchers.IO) {
        val context = fresh()
        val record = requireRecord(id, context)
        // Only tasks the record itself prepared are considered, taken from a fresh repository
        // refresh.
        val active = deletion.repository.refresh().filter { it.id in record.preparedTaskIds }
        check(context.isCurrent())
        // A task counts only if its owner fingerprint and account generation match the record, its
        // API origin is unset or equal, and some original has the same target, a proof id equal to
        // the original's or to "deletion-copy-" plus it, and exactly the same set of card ids. For
        // example, original proof "p1" with cards {1, 2} matches a task with proof
        // "deletion-copy-p1" and cards [2, 1].
        active.filter { task ->
            task.ownerFingerprint == record.owner.fingerprint &&
                task.accountGeneration == record.confirmedGeneration &&
                (task.homeApiOrigin == null || task.homeApiOrigin == record.owner.apiOrigin) &&
                record.originals.any { original ->
                    original.target == task.target &&
                        task.proofId in
                        setOf(original.proofId, "deletion-copy-" + original.proofId) &&
                        task.cards.map { it.cardId }.toSet() == original.cardIds.toSet()
                }
        }
    }

    suspend fun list(): HomeDeleteJournalScan = withContext(Dispatchers.IO) {
        val context = fresh()
        // Candidates need originals, are in ATTENTION or ACCEPTED, and have either every member
        // settled or cards at the target. Tasks are refreshed only when at least one candidate
        // exists.
        journal.readAll(context.owner).records.filter {
            it.originalsRequired && it.phase in setOf(HomeDeletePhase.ATTENTION, HomeDeletePhase.ACCEPTED) &&
                (it.members.all { id -> HomeDeleteRecoveryRules.settled(it.memberStates[id]) } ||
                    HomeDeleteRecoveryRules.cardsAtTarget(it))
        }.takeIf(List<HomeDeleteRecord>::isNotEmpty)?.let { records ->
            val tasks = deletion.repository.refresh()
            records.forEach { record ->
                update(record.id, context) { latest ->
                    val phase = HomeDeleteRecoveryRules.phase(latest, tasks)
                    /**
                     * Only a move to a terminal phase is written here; any other computed phase
                     * leaves the record untouched, so list never moves a record backwards.
                     */
                    if (phase in setOf(HomeDeletePhase.COMPLETE, HomeDeletePhase.VERIFIED_CURRENT)) {
                        latest.copy(phase = phase)
                    } else latest
                }
            }
        }
        // Returns a fresh full scan, including records that were not candidates, read after the
        // phase updates above.
        journal.readAll(context.owner).also { check(context.isCurrent()) }
    }

    suspend fun dismiss(id: String) = withContext(Dispatchers.IO) {
        val context = fresh()
        // Runs without the per-record lock. The flag survives later reconciliation because
        // reconcileReceipt copies homeDismissed from the latest journal record.
        update(id, context) { it.copy(homeDismissed = true) }
    }

    suspend fun cancelUndo(id: String) = withContext(Dispatchers.IO) {
        // The lock serializes this with any execution of the same record, so a cancel cannot slip
        // in while a dispatch is under way.
        val context = fresh(); lock(context, id).withLock {
            update(id, context) { record ->
                check(record.phase == HomeDeletePhase.UNDO &&
                    record.receipt == null && record.memberStates.isEmpty())
                check(record.preparedTaskIds.isEmpty())
                record.copy(phase = HomeDeletePhase.CANCELLED, homeDismissed = true)
            }
        }
    }

    suspend fun executeOriginal(id: String, explicitCanonicalContinuation: Boolean): Execution {
        val context = fresh()
        // The context is captured before entering the engine scope, so the whole run is tied to
        // the owner current at call time.
        return scope.async {
            lock(context, id).withLock {
                var entry = requireRecord(id, context)
                try {
                    // The checks are ordered: LOCAL records are refused first, terminal phases
                    // return unchanged, and expired or receipt-less records ask for a new
                    // confirmation before any network call.
                    if (entry.mode == HomeDeleteMode.LOCAL) return@async Execution(entry, Outcome.LOCAL_ENTRY_REQUIRED)
                    if (entry.phase in setOf(HomeDeletePhase.CANCELLED, HomeDeletePhase.COMPLETE,
                            HomeDeletePhase.VERIFIED_CURRENT)) {
                        return@async Execution(entry, Outcome.UPDATED)
                    }
                    if (entry.phase == HomeDeletePhase.EXPIRED || entry.receiptUnavailable) {
                        return@async Execution(entry, Outcome.NEEDS_RECONFIRMATION)
                    }
                    // With a receipt, the latest operation is read and reconciled without touching
                    // local card state. If the reconciled record then needs a new confirmation,
                    // the permit is retired and execution stops.
                    if (entry.receipt != null) {
                        val latest = cloud.read(requireNotNull(entry.receipt).operationId, context.token)
                        entry = reconcileReceipt(entry, latest, context,
                            consume = false)
                        if (HomeDeleteRecoveryRules.needsNewConfirmation(entry)) {
                            HomeDeletePermits.retire(entry)
                            return@async Execution(entry, Outcome.NEEDS_RECONFIRMATION)
                        }
                    }
                    // The permit must be active before dispatch, because every requirePermit below
                    // checks HomeDeletePermits.owns.
                    HomeDeletePermits.activate(entry, context)
                    if (entry.mode == HomeDeleteMode.CLOUD) {
                        executeCloud(entry, context, explicitCanonicalContinuation)
                    } else executeManual(entry, context, explicitCanonicalContinuation)
                } catch (blocked: SourceBlocked) {
                    HomeDeletePermits.retire(entry)
                    val failed = update(id, context) {
                        it.copy(phase = HomeDeletePhase.ATTENTION)
                    }
                    Execution(failed, Outcome.ORIGINALS_BLOCKED, blocked.reason)
                } catch (failure: HttpException) {
                    val latest = requireRecord(id, context)
                    // A 404 or 410 is treated as a vanished receipt only when the stored record
                    // has a receipt. Any other HTTP failure, or one on a receipt-less record,
                    // propagates to the caller.
                    if (latest.receipt == null || failure.code() !in setOf(404, 410)) {
                        throw failure
                    }
                    Execution(markReceiptUnavailable(latest, context), Outcome.NEEDS_RECONFIRMATION)
                }
            }
        }.await()
    }

    /** Retires the permit and flags the record's receipt as no longer readable. */
    internal fun markReceiptUnavailable(record: HomeDeleteRecord, context: HomeDeleteContext): HomeDeleteRecord {
        // The permit is retired before the write, so concurrent permit checks fail even if the
        // journal update throws.
        HomeDeletePermits.retire(record)
        return update(record.id, context) {
            it.copy(phase = HomeDeletePhase.ATTENTION, receiptUnavailable = true)
        }
    }

    suspend fun refreshReceipts() = withContext(Dispatchers.IO) {
        val context = fresh()
        // Lists operations with the current token, reconciles the matching receipts, and then
        // returns a full fresh scan.
        recordReceipts(cloud.list(context.token), context)
        journal.readAll(context.owner).also { check(context.isCurrent()) }
    }

    /** Reconciles every journal receipt that matches one of the freshly listed operations. */
    suspend fun recordReceipts(
        operations: List<CloudBatchOperation>,
        contextFresh: HomeDeleteContext
    ) {
        withContext(Dispatchers.IO) {
            check(contextFresh.isCurrent())
            // The record list is only a snapshot. Each match is reconciled on a record reread
            // under its own lock, and records with no matching operation are skipped.
            val active = journal.readAll(contextFresh.owner).records.filter { it.receipt != null }
            active.forEach { record ->
                val latest = operations.firstOrNull { HomeDeleteRecoveryRules.matchesReceipt(record, it) }
                    ?: return@forEach
                lock(contextFresh, record.id).withLock {
                    reconcileReceipt(requireRecord(record.id, contextFresh), latest, contextFresh, consume = false)
                }
            }
        }
    }

    /** Moves a permitted record with an unfinished receipt to attention when its receipt cannot be read. */
    suspend fun markCurrentReadUnavailable(id: String) {
        withContext(Dispatchers.IO) {
            val context = fresh(); lock(context, id).withLock {
                val record = requireRecord(id, context)
                // Only a record whose permit this process still owns and whose receipt is
                // unfinished moves to ATTENTION. A finished receipt, a missing receipt or a
                // foreign permit leaves it unchanged.
                if (HomeDeletePermits.owns(record)) {
                    record.receipt?.takeIf { !it.finished }?.let {
                        update(id, context) { it.copy(phase = HomeDeletePhase.ATTENTION) }
                    }
                }
            }
        }
    }

    /**
     * Resumes an unfinished receipt only while this process still owns its permit.
     * All work runs under the per-record lock.
     */
    suspend fun consumePermittedReceipt(id: String): Execution {
        val context = fresh()
        return scope.async {
            lock(context, id).withLock {
                val original = requireRecord(id, context)
                // Without the permit or a receipt there is nothing to resume, so the record is
                // returned as UPDATED with no write.
                if (!HomeDeletePermits.owns(original) || original.receipt == null) {
                    return@async Execution(original, Outcome.UPDATED)
                }
                try {
                    // Only the remaining samples are dispatched, non-canonically, before the
                    // receipt is reconciled with local state applied.
                    val entry = prepareOriginals(original, context)
                    val consumed = consumeMembers(entry, entry.samples, context, canonical = false)
                    val latest = requireNotNull(consumed.receipt)
                    Execution(reconcileReceipt(consumed, latest, context, consume = true), Outcome.UPDATED)
                } catch (blocked: SourceBlocked) {
                    HomeDeletePermits.retire(original)
                    Execution(update(id, context) {
                        it.copy(phase = HomeDeletePhase.ATTENTION)
                    }, Outcome.ORIGINALS_BLOCKED, blocked.reason)
                } catch (failure: HttpException) {
                    // Only 404 and 410 mark the receipt unavailable; any other HTTP code
                    // propagates.
                    if (failure.code() !in setOf(404, 410)) throw failure
                    Execution(markReceiptUnavailable(requireRecord(id, context), context),
                        Outcome.NEEDS_RECONFIRMATION)
                }
            }
        }.await()
    }

    suspend fun reviewForNewConfirmation(id: String): Review = withContext(Dispatchers.IO) {
        val context = fresh(); lock(context, id).withLock {
            val record = requireRecord(id, context)
            check(record.mode != HomeDeleteMode.LOCAL)
            // Two snapshots, one of active and one of trashed cards, let the rules classify each
            // member's current state.
            val snapshot = cloud.create(CloudSelectionScope(state = "active", filters = emptyMap()), context.token)
            val trashed = cloud.create(CloudSelectionScope(state = "trashed", filters = emptyMap()), context.token)
            check(context.isCurrent())
            val review = HomeDeleteRecoveryRules.review(record, snapshot, trashed)
            val states = review.currentStates.toMutableMap()
            // Only canonical samples reported as "unavailable" get a direct server lookup.
            record.samples.filter { states[it] == "unavailable" }
                .filter { HomeDeleteRecoveryRules.canonical(record, it) }.forEach { sample ->
                    check(context.isCurrent())
                    val absent = try {
                        ApiClient.apiService.getCard(sample, context.token).await(); false
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        // Only an HTTP 404 proves absence. Any other failure, such as a 500 or a
                        // network error, leaves the sample "unavailable", while cancellation is
                        // rethrown.
                        failure is HttpException && failure.code() == 404
                    }
                    check(context.isCurrent())
                    if (absent) {
                        states[sample] = "absent"
                        AnalysisTemplateStore.retireSampleCard(app, sample, context.token)
                        // The sample's template is retired and the journal runtime must commit the
                        // deleted mark; a false commit fails the review.
                        check(context.journalRuntime().commit { SampleCards.markDeleted(sample) })
                    }
                }
            val verified = record.copy(currentStates = states, verifiedAtMillis = System.currentTimeMillis())
            val current = deletion.repository.refresh()
            // The phase is recomputed only when the cards are at their target, starting from an
            // ATTENTION baseline; otherwise the stored phase is kept.
            val phase = if (HomeDeleteRecoveryRules.cardsAtTarget(verified))
                HomeDeleteRecoveryRules.phase(verified.copy(phase = HomeDeletePhase.ATTENTION), current)
            else verified.phase
            val updated = update(id, context) {
                it.copy(phase = phase, currentStates = states,
                    verifiedAtMillis = verified.verifiedAtMillis)
            }
            // The returned review carries the written record and the states including any "absent"
            // samples, rather than the raw rules output.
            review.copy(record = updated, currentStates = states)
        }
    }

    private suspend fun executeCloud(entry: HomeDeleteRecord, context: HomeDeleteContext, canonical: Boolean): Execution {
        val record = if (entry.receipt == null) {
            try {
                // Admission prepares the originals and then runs the lambda. The lambda rechecks
                // the permit, publishes the preflight record and confirms the snapshot selection,
                // which must be non-null.
                val receipt = admission.dispatch(entry, context.journalRuntime(),
                    { prepareOriginals(it, context) }) { preflight ->
                    requirePermit(preflight, context); publish(preflight, context)
                    cloud.confirm(requireNotNull(preflight.snapshot), preflight.members, preflight.action, context.token)
                }
                update(entry.id, context) {
                    // The receipt is stored with ACCEPTED so that a later run resumes from it
                    // instead of confirming again.
                    it.copy(phase = HomeDeletePhase.ACCEPTED, receipt = receipt, samples = it.samples)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (accepted: HomeDeleteAcceptedDuringAdmission) {
                // Another path already accepted the deletion. Its record is adopted only if it
                // belongs to the current owner and carries a receipt.
                accepted.record.also { check(context.isCurrent() && it.owner == context.owner && it.receipt != null) }
            } catch (blocked: SourceBlocked) {
                // Rethrown here so the generic Exception branch below cannot swallow a block;
                // executeOriginal turns it into ORIGINALS_BLOCKED.
                throw blocked
            } catch (failure: Exception) {
                check(context.isCurrent())
                // HTTP 410 means the selection expired, so the record becomes EXPIRED and needs
                // reconfirmation. Any other failure records UNKNOWN and returns UPDATED without
                // consuming members.
                val gone = failure is HttpException && failure.code() == 410
                val unknown = update(entry.id, context) {
                    it.copy(phase = if (gone) HomeDeletePhase.EXPIRED else HomeDeletePhase.UNKNOWN)
                }
                return Execution(unknown, if (gone) Outcome.NEEDS_RECONFIRMATION else Outcome.UPDATED)
            }
        } else entry
        // Originals are revalidated again after acceptance, and only the samples are consumed
        // directly before the receipt is applied with consume set.
        val prepared = prepareOriginals(record, context)
        val consumed = consumeMembers(prepared, prepared.samples, context, canonical)
        val receipt = requireNotNull(consumed.receipt)
        val updated = reconcileReceipt(consumed, receipt, context, consume = true)
        return Execution(updated, Outcome.UPDATED)
    }

    private suspend fun executeManual(original: HomeDeleteRecord, context: HomeDeleteContext, canonical: Boolean): Execution {
        val prepared = prepareOriginals(original, context)
        // Manual mode dispatches every member itself and then settles the phase from the device
        // tasks.
        val consumed = consumeMembers(prepared, prepared.members.toSet(), context, canonical)
        val settled = settle(consumed, context)
        // For example, member a SUCCEEDED plus member b REJECTED and not canonical gives
        // NEEDS_RECONFIRMATION; all members SUCCEEDED gives UPDATED.
        val blocked = settled.members.any { id ->
            settled.memberStates[id] in setOf(HomeDeleteMemberState.UNKNOWN, HomeDeleteMemberState.REJECTED) &&
                !HomeDeleteRecoveryRules.canonical(settled, id)
        }
        return Execution(settled, if (blocked) Outcome.NEEDS_RECONFIRMATION else Outcome.UPDATED)
    }

    /**
     * Carries the policy reason out of deep calls; the exception message is the reason's name.
     */
    private class SourceBlocked(val reason: OriginalDeleteRecoveryPolicy.Reason) :
        IllegalStateException(reason.name)

    /**
     * Revalidates prepared original-file tasks under the current owner permit. Existing
     * tasks are reused; any other decision blocks the original-file stage.
     */
    private suspend fun prepareOriginals(record: HomeDeleteRecord, context: HomeDeleteContext): HomeDeleteRecord {
        requirePermit(record, context)
        /**
         * Records without originals pass after the permit check alone.
         */
        if (!record.originalsRequired) return record
        /**
         * Without the originals permit, the account is treated as changed and nothing is asked of
         * the coordinator.
         */
        if (!HomeDeletePermits.ownsOriginals(record)) {
            throw SourceBlocked(OriginalDeleteRecoveryPolicy.Reason.ACCOUNT_CHANGED)
        }
        /**
         * The coordinator is given the confirmed account, each original's intent and evidence
         * keyed by proof id, the already prepared task ids, and this record's home request.
         */
        val decision = deletion.recoverCardDeletionPreparation(
            DeviceDeletionAccount(record.owner.fingerprint, record.confirmedGeneration),
            record.originals.map { DeviceDeletionIntent(it.target, it.proofId, it.cardIds) },
            record.originals.associate { it.proofId to it.evidence },
            record.preparedTaskIds,
            DeviceDeletionHomeRequest(record.id, record.owner.apiOrigin))
        return when (decision) {
            is OriginalDeleteRecoveryPolicy.Decision.Existing -> {
                // The permit is rechecked after the decision, and an Existing decision must carry
                // at least one task.
                requirePermit(record, context)
                check(decision.tasks.isNotEmpty())
                decision.tasks.forEach { task ->
                    if (task.homeApiOrigin != null && task.homeApiOrigin != record.owner.apiOrigin) {
                        throw SourceBlocked(OriginalDeleteRecoveryPolicy.Reason.TASK_MISMATCH)
                    }
                }
                update(record.id, context) {
                    // The prepared task set is replaced with exactly the tasks the decision
                    // returned.
                    it.copy(preparedTaskIds = decision.tasks.map(DeviceDeletionTask::id).toSet())
                }
            }
            is OriginalDeleteRecoveryPolicy.Decision.Blocked -> throw SourceBlocked(decision.reason)
            is OriginalDeleteRecoveryPolicy.Decision.Prepare ->
                throw SourceBlocked(OriginalDeleteRecoveryPolicy.Reason.MISSING_TASK)
        }
    }

    private suspend fun consumeMembers(
        original: HomeDeleteRecord, scope: Set<String>, context: HomeDeleteContext, canonical: Boolean
    ): HomeDeleteRecord {
        var record = original
        // Members are walked in record order, limited to the given set; the parameter shadows the
        // engine's scope field. Members the rules do not allow to dispatch are skipped.
        record.members.filter(scope::contains).forEach { id ->
            if (!HomeDeleteRecoveryRules.mayDispatch(record, id, canonical)) return@forEach
            requirePermit(record, context)
            // The member is journaled as UNKNOWN before the call, so an interruption during the
            // delete leaves it marked uncertain rather than untouched.
            var predispatch = update(record.id, context) {
                it.copy(
                    phase = if (it.receipt == null) HomeDeletePhase.DISPATCHING else HomeDeletePhase.ACCEPTED,
                    memberStates = it.memberStates + (id to HomeDeleteMemberState.UNKNOWN),
                    memberFailureCodes = it.memberFailureCodes - id)
            }
            requirePermit(predispatch, context)
            val result = try {
                // single() requires exactly one result for the single card sent.
                CardDeletionHelper.deleteCards(app, listOf(id), null, context.token, false)
                    .single()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // On failure the member stays UNKNOWN, the phase becomes UNKNOWN without a receipt
                // or ATTENTION with one, and the loop continues with the next member.
                check(context.isCurrent())
                predispatch = update(record.id, context) {
                    it.copy(phase = if (it.receipt == null) HomeDeletePhase.UNKNOWN else HomeDeletePhase.ATTENTION)
                }
                record = predispatch
                return@forEach
            }
            requirePermit(predispatch, context)
            // Absence is checked only for an unconfirmed delete of a canonical member, and
            // canonicalAbsent must see a 404.
            val absent = result.unconfirmed && HomeDeleteRecoveryRules.canonical(predispatch, id) &&
                canonicalAbsent(id, predispatch, context)
            if (absent) {
                AnalysisTemplateStore.retireSampleCard(app, id, context.token)
                check(context.journalRuntime().commit { SampleCards.markDeleted(id) })
            }
            // The first match wins. Trashed gives SUCCEEDED; unconfirmed but proven absent gives
            // VERIFIED_TARGET; unconfirmed otherwise gives UNKNOWN; everything else gives
            // REJECTED.
            val memberState = when {
                result.movedToTrash -> HomeDeleteMemberState.SUCCEEDED
                absent -> HomeDeleteMemberState.VERIFIED_TARGET
                result.unconfirmed -> HomeDeleteMemberState.UNKNOWN
                else -> HomeDeleteMemberState.REJECTED
            }
            record = update(record.id, context) { current ->
                val states = current.memberStates + (id to memberState)
                val failures = if (memberState == HomeDeleteMemberState.REJECTED) {
                    // A rejection keeps the helper's failure code, or REJECTED when none is given;
                    // any other state clears the member's code.
                    current.memberFailureCodes + (id to (result.failureCode
                        ?: CardDeletionFailureCode.REJECTED))
                } else {
                    current.memberFailureCodes - id
                }
                current.copy(
                    memberStates = states,
                    memberFailureCodes = failures,
                    samples = current.samples.filterNot { sample -> HomeDeleteRecoveryRules.settled(states[sample]) }.toSet(),
                    currentStates = if (result.movedToTrash || absent) {
                        // Samples are recorded as "absent" and other members as "trashed".
                        current.currentStates + (id to if (id in current.samples) "absent" else "trashed")
                    } else current.currentStates,
                    verifiedAtMillis = if (absent) System.currentTimeMillis() else current.verifiedAtMillis)
            }
        }
        return record
    }

    private suspend fun canonicalAbsent(id: String, record: HomeDeleteRecord, context: HomeDeleteContext): Boolean {
        // The permit is checked on both sides of the lookup, so a permit lost during the request
        // fails the call instead of returning a result.
        requirePermit(record, context)
        check(HomeDeleteRecoveryRules.canonical(record, id))
        return try {
            ApiClient.apiService.getCard(id, context.token).await(); false
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            failure is HttpException && failure.code() == 404
        }.also { requirePermit(record, context) }
    }

    private suspend fun settle(record: HomeDeleteRecord, context: HomeDeleteContext): HomeDeleteRecord {
        val tasks = deletion.repository.refresh()
        val phase = HomeDeleteRecoveryRules.phase(record, tasks)
        // The journal is written only when the computed phase differs, and the permit is retired
        // once the phase is terminal.
        val updated = if (record.phase == phase) record else update(record.id, context) { it.copy(phase = phase) }
        if (updated.phase in setOf(HomeDeletePhase.COMPLETE, HomeDeletePhase.VERIFIED_CURRENT)) {
            HomeDeletePermits.retire(updated)
        }
        return updated
    }

    internal suspend fun reconcileReceipt(
        record: HomeDeleteRecord,
        latest: CloudBatchOperation,
        context: HomeDeleteContext,
        consume: Boolean
    ): HomeDeleteRecord {
        check(HomeDeleteRecoveryRules.matchesReceipt(record, latest))
        // A finished receipt is never rewound by an unfinished summary.
        record.receipt?.takeIf { it.finished && !latest.finished }?.let { return record }
        val items = cloud.items(latest, context.token)
        // The items must match the record's membership before anything is applied.
        HomeDeleteRecoveryRules.requireMembership(record, latest, items)
        check(context.isCurrent())
        // Local card state is only updated from a finished receipt when consuming.
        if (consume && latest.finished) {
            requirePermit(record, context)
            items.forEach { item ->
                requirePermit(record, context)
                CardDeletionHelper.applyFreshCloudState(app, latest, item, context.token)
            }
        }
        // Item states override the stored member states, and members absent from the items keep
        // their old state.
        val states = record.memberStates + items.associate {
            it.itemId to HomeDeleteRecoveryRules.memberState(it.status)
        }
        // Codes for every reported item are cleared first, then failed or skipped items get
        // IN_PROGRESS for either delete-in-progress code and REJECTED otherwise. For example, x
        // failed with "card_delete_in_progress" gives IN_PROGRESS, y skipped with any other code
        // gives REJECTED, and z succeeded loses its code.
        val failures = (record.memberFailureCodes - items.map { it.itemId }.toSet()) +
            items.filter { it.status in setOf("failed", "skipped") }.associate {
                it.itemId to if (it.code in setOf("cards/delete-in-progress", "card_delete_in_progress")) {
                    CardDeletionFailureCode.IN_PROGRESS
                } else CardDeletionFailureCode.REJECTED
            }
        // ATTENTION is the baseline from which the rules compute the phase against freshly
        // refreshed tasks.
        val updated = record.copy(
            phase = HomeDeletePhase.ATTENTION,
            receipt = latest, memberStates = states,
            memberFailureCodes = failures,
            samples = record.samples.filterNot { HomeDeleteRecoveryRules.settled(states[it]) }.toSet(),
            currentStates = record.currentStates + items.associate { it.itemId to it.currentState })
        val tasks = deletion.repository.refresh()
        val phase = HomeDeleteRecoveryRules.phase(updated, tasks)
        // The computed record replaces the stored one but keeps the latest homeDismissed and
        // revision, so a concurrent dismiss is not lost and the revision is not rewound.
        return update(record.id, context) { latestRecord ->
            updated.copy(
                phase = phase,
                homeDismissed = latestRecord.homeDismissed,
                revision = latestRecord.revision)
        }.also {
            if (phase in setOf(HomeDeletePhase.COMPLETE, HomeDeletePhase.VERIFIED_CURRENT)) {
                HomeDeletePermits.retire(it)
            }
        }
    }

    private fun fresh(): HomeDeleteContext =
        requireNotNull(HomeDeleteContext.capture(app)).also { check(it.isCurrent()) }

    internal fun requireRecord(id: String, context: HomeDeleteContext): HomeDeleteRecord {
        check(context.isCurrent())
        // The context is checked before and after the read, and the record must belong to that
        // owner; a missing id fails with IllegalArgumentException.
        return requireNotNull(journal.read(context.owner, id))
            .also { check(context.isCurrent() && it.owner == context.owner) }
    }

    private fun requirePermit(record: HomeDeleteRecord, context: HomeDeleteContext) {
        // Passes only for a current context, a matching owner and a permit this process owns.
        check(context.isCurrent() && record.owner == context.owner &&
            HomeDeletePermits.owns(record))
    }

    internal fun lock(context: HomeDeleteContext, id: String): Mutex =
        locks.getOrPut(context.owner to id) { Mutex() }

    private fun update(
        id: String,
        context: HomeDeleteContext,
        transform: (HomeDeleteRecord) -> HomeDeleteRecord
    ): HomeDeleteRecord {
        val current = requireRecord(id, context)
        // The transform runs once here to detect no-ops and is passed again to the journal, so it
        // should depend only on its argument. An unchanged result causes no write and no emission.
        val transformed = transform(current)
        if (transformed == current) return current
        val updated = journal.update(id, context.journalRuntime(), transform)
        publish(updated, context)
        return updated
    }

    internal fun publish(record: HomeDeleteRecord, context: HomeDeleteContext) {
        check(context.isCurrent() && record.owner == context.owner)
        // Emits only for a current context and the same owner, and with the overflow setting never
        // suspends.
        updates.tryEmit(record)
    }

}
