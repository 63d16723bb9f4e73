/*
 * Coordinates MR20 recording sync batches: it plans them from completed import tasks into the
 * journal, drives pending batches to the server in one background pass loop, and answers the
 * upload and release paths with batch contexts. activate turns the signed-in owner and account
 * epoch into a Lease, replacing the stored lease when either changes. current, runtime and leaseOf
 * check that a lease is still the stored one and its epoch token still valid. Journal
 * read-then-write sequences run under serial, while lock guards the lease, the timer and the pass
 * state used by wake, drive and quiesce.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the MR20 recording sync batches of the signed-in account: plans them when an import task
 * completes, drives them to the server, and answers the upload path which batch owns a recording.
 * All work runs under a lease on the current account scope; a lease is retired when the account
 * changes or the coordinator is quiesced, and a retired lease writes nothing.
 */
class Mr20SyncBatchCoordinator internal constructor(
    internal val context: Context,
    transport: suspend (Context, AccountEpochToken, Boolean, Mr20SyncBatchScope) -> String?,
    private val changed: (Mr20SyncBatchScope, AccountEpochToken) -> Unit,
) {
    /** One admission to work on [scope] for [account]; [id] tells contexts of other leases apart. */
    internal class Lease(
        val id: Long,
        val scope: Mr20SyncBatchScope,
        val account: AccountEpochToken,
    )

    /**
     * needsRecovery is true when a pending batch matches the requested date and zone, or when
     * reading the journal throws.
     */
    data class RecoveryState(val needsRecovery: Boolean)

    /**
     * Supplies access tokens per context, account, forceRefresh flag and scope; a null result is
     * what Mr20SyncBatchApi reports as account_changed.
     */
    private val accessToken = transport
    /**
     * Guards lease, leaseIds, timer, pass and passAgain. runtime's commit also runs journal
     * actions under it, so a write and a lease swap cannot interleave.
     */
    internal val lock = Any()
    /**
     * The armed retry wake; it is cancelled when activate installs a new lease and on quiesce.
     */
    internal var timer: Job? = null
    internal var createNotBefore = 0L
    /**
     * Serialises journal read-then-write work across drive, checkpoint, no-audio marking,
     * updateExact, discard settling and retry. A coroutine Mutex is not reentrant, so code holding
     * it must not call a method that takes it again.
     */
    internal val serial = Mutex()
    internal val store = Mr20SyncBatchStore(context)
    internal val journal = Mr20SyncBatchJournal(store)
    /**
     * A SupervisorJob on Dispatchers.IO for passes and timers, so one failing child does not
     * cancel the others.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The only lease whose runtime may commit. It is null after quiesce until the next activate.
     */
    private var lease: Lease? = null
    /**
     * Counter behind Lease.id, so two leases for the same scope and account still differ.
     */
    private var leaseIds = 0L
    /**
     * The running drive loop, if any. passAgain asks that loop for one more turn instead of
     * starting a second loop.
     */
    private var pass: Job? = null
    private var passAgain = false

    /**
     * Returns null when there is no refreshable session, no fingerprint or no captured epoch. A
     * stored lease with the same scope and account is reused, so repeated calls within one account
     * epoch share one lease id.
     */
    internal fun activate(): Lease? {
        val owner = HybridAuthManager.getInstance(context).refreshableSession?.userId
            ?.let(AccountEpochGates::fingerprintFor) ?: return null
        val account = AccountEpochGates.get(context).capture(owner) ?: return null
        val scope = Mr20SyncBatchScope(owner, ApiClient.BASE_URL)
        return synchronized(lock) {
            lease?.takeIf { it.scope == scope && it.account == account }
                ?: Lease(++leaseIds, scope, account).also {
                    // A new account or epoch retires the old lease and its timer.
                    lease = it
                    timer?.cancel()
                    timer = null
                }
        }
    }

    /**
     * Both checks must hold: being the stored lease is not enough once the epoch token for its
     * account is no longer valid.
     */
    internal fun current(lease: Lease): Boolean =
        synchronized(lock) { this.lease === lease } &&
            AccountEpochGates.get(context).isTokenValid(lease.account)

    /**
     * The commit callback runs action only while this lease is still stored and admit holds, all
     * under lock. It returns whether the action ran.
     */
    internal fun runtime(lease: Lease) = Mr20SyncBatchRuntime(
        lease.scope,
        { current(lease) },
        Mr20SyncBatchCommit { admit, action ->
            synchronized(lock) {
                if (this.lease === lease && admit()) {
                    action()
                    true
                } else false
            }
        }
    )

    /**
     * Each call builds a new Api bound to the lease's account, with the token lookup pinned to the
     * lease's scope.
     */
    internal fun transport(lease: Lease): Mr20SyncBatchTransport = Mr20SyncBatchCoordinatorTransport(
        Mr20SyncBatchApi(ApiClient.getApiService(), lease.account) { account, forceRefresh ->
            accessToken(context, account, forceRefresh, lease.scope)
        },
        this,
        lease,
        null,
    )

    /**
     * Returns the record unchanged when deliverOne gives null. changed is notified only when
     * delivery produced a different record.
     */
    internal suspend fun deliver(
        lease: Lease,
        record: Mr20SyncBatchRecord,
        sessionKey: String?,
    ): Mr20SyncBatchRecord {
        // A record the session is no member of needs no delivery for it.
        if (sessionKey != null && sessionKey !in record.source.manifests) return record
        val delivered = Mr20SyncBatchRouteDelivery(journal, transport(lease))
            .deliverOne(record, runtime(lease)) ?: return record
        if (delivered != record) changed(lease.scope, lease.account)
        return delivered
    }

    /**
     * leaseId lets leaseOf reject a context made under a retired lease, even when scope and
     * account match again later.
     */
    private fun context(lease: Lease, sources: List<Mr20SyncBatchSource>, uncertain: Boolean = false) =
        Mr20SyncBatchContext(lease.scope, lease.account, lease.id, sources, uncertain)

    /**
     * An uncertain context carries no sources. It is handed out only while the lease is current,
     * and admitBeforeUpload refuses uploads for it.
     */
    internal fun uncertain(lease: Lease): Mr20SyncBatchContext? =
        context(lease, emptyList(), uncertain = true).takeIf { current(lease) }

    /**
     * Every key maps to the same uncertain context. The map is empty once the lease is no longer
     * current.
     */
    internal fun uncertainRows(lease: Lease, keys: Collection<String>): Map<String, Mr20SyncBatchContext> {
        val uncertain = uncertain(lease) ?: return emptyMap()
        return keys.associateWith { uncertain }
    }

    /**
     * A context resolves to a lease only when id, scope and account all match the stored lease and
     * that lease is still current. Otherwise the result is null, which makes loadExact empty and
     * runtimeFor null.
     */
    private fun leaseOf(ctx: Mr20SyncBatchContext): Lease? = synchronized(lock) {
        lease?.takeIf { it.id == ctx.leaseId && it.scope == ctx.scope && it.account == ctx.account }
    }?.takeIf(::current)

    /**
     * Coalesces wakes: while a pass is active, a call only sets passAgain, and the running loop
     * then drives once more for all such calls together. Example: three wakes during one drive
     * give exactly one extra drive.
     */
    fun wake() {
        synchronized(lock) {
            val running = pass
            if (running != null && running.isActive) {
                passAgain = true
                return
            }
            passAgain = false
            pass = jobs.launch {
                do {
                    // Failures in drive are swallowed so the loop keeps going. Cancellation is
                    // rethrown so that quiesce's cancelAndJoin can stop the loop.
                    runCatching { drive() }.onFailure { if (it is CancellationException) throw it }
                    val again = synchronized(lock) {
                        passAgain.also {
                            passAgain = false
                            // Reading passAgain and clearing pass under the same lock means a wake
                            // either lands before this read and gets one more turn, or finds pass
                            // cleared and launches a new loop. The identity check leaves a newer
                            // pass in place.
                            if (!it && pass === coroutineContext[Job]) pass = null
                        }
                    }
                } while (again)
            }
        }
    }

    /** Delivers every live batch of the current scope once and arms a timer for the earliest retry. */
    private suspend fun drive() {
        val lease = activate() ?: return
        var next: Long? = null
        serial.withLock {
            // Only the leaves of each selection are delivered. A lease that stops being current
            // ends the pass without arming a timer.
            for (selectionId in store.selectionIds(lease.scope)) {
                if (!current(lease)) return
                for (record in Mr20SyncBatchCoordinatorSources.leaves(journal.records(lease.scope, selectionId))) {
                    if (!pending(record)) continue
                    val delivered = deliver(lease, record, null)
                    if (pending(delivered)) {
                        // next keeps the earliest nextAttemptAtMs among records still pending
                        // after delivery. Example: records due at 5000 and 3000 arm one timer for
                        // 3000.
                        next = minOf(next ?: Long.MAX_VALUE, delivered.nextAttemptAtMs)
                    }
                }
            }
        }
        val at = next ?: return
        synchronized(lock) {
            if (!current(lease)) return
            timer?.cancel()
            // The delay is the due time minus now, and it is zero or negative once the retry time
            // has passed.
            timer = jobs.launch { scheduleWake(at - System.currentTimeMillis(), lease) }
        }
    }

    /**
     * A record is pending unless it is blocked or create-rejected-disabled. Beyond that, its
     * server state must be non-terminal (including no server record yet), or a finish must be
     * recorded but not acknowledged. Example: state ready with an unacknowledged finish is still
     * pending.
     */
    private fun pending(record: Mr20SyncBatchRecord): Boolean =
        !record.blocked && !record.createRejectedDisabled && (
            record.server?.state !in TERMINAL || (record.finish != null && !record.finishAcknowledged)
            )

    /**
     * Retires the lease under lock first, so current fails for it at once and its runtime commits
     * stop. It then waits for the running pass outside the lock, since the pass itself takes lock
     * before it ends.
     */
    suspend fun quiesce() {
        val running = synchronized(lock) {
            lease = null
            timer?.cancel()
            timer = null
            passAgain = false
            pass.also { pass = null }
        }
        running?.cancelAndJoin()
    }

    /** Plans the batches of a completed MR20 import; true once they are stored or none is due. */
    suspend fun checkpointCompletedTask(task: ImportTask): Boolean {
        // Tasks from other device types return true without touching the journal.
        if (task.deviceType != DeviceType.MR20) return true
        val lease = activate() ?: return false
        val done = task.files.filter { it.state == ImportFileState.DONE }
        // Done files are grouped by the session key parsed from their names. Files whose names do
        // not parse, or whose session has no stored entry, drop out of planning.
        val bySession = done.groupBy { Mr20SessionFile.parse(it.name)?.sessionKey }
        val candidates = bySession.mapNotNull { (key, files) ->
            val entry = Mr20SessionStore.read(context, lease.scope.owner, task.deviceMac, key ?: return@mapNotNull null)
                ?: return@mapNotNull null
            val keys = files.mapTo(mutableSetOf()) { it.key(task.deviceMac) }
            Mr20SyncBatchCandidate(entry, keys, keys)
        }
        // The device id comes from the first candidate whose entry records an origin device. With
        // none, nothing is planned and the task counts as checkpointed.
        val deviceId = candidates.firstNotNullOfOrNull { it.entry.origin?.deviceId } ?: return true
        val stored = serial.withLock {
            // Planning runs inside remember under serial. A null from remember makes this
            // checkpoint return false.
            journal.remember(lease.scope, task.taskId, runtime(lease)) {
                Mr20SyncBatchRules.plan(
                    lease.scope,
                    task.taskId,
                    deviceId,
                    task.deviceMac,
                    candidates,
                    System.currentTimeMillis()
                )
            }
        } ?: return false
        // Listeners and a new pass are triggered only when at least one record was stored.
        if (stored.isNotEmpty()) {
            changed(lease.scope, lease.account)
            wake()
        }
        return true
    }

    /** Marks the sessions of [task] that ended with no audio on the batches of its selection. */
    suspend fun noteNoAudioCompletion(event: ImportedRecordingEvent, task: ImportTask): Boolean {
        // An event without a matching device leaves nothing to mark and counts as success.
        if (!event.hasMatchingDevice()) return true
        val lease = activate() ?: return false
        val runtime = runtime(lease)
        val saved = serial.withLock {
            // all stops at the first replace that returns null, so later records of the selection
            // are not written. A record with no no-audio candidates counts as saved. Resetting
            // nextAttemptAtMs to 0 makes a marked record due on the next pass.
            journal.records(lease.scope, task.taskId).all { record ->
                val keys = Mr20SyncBatchRules.noAudioCandidates(record, task)
                keys.isEmpty() || journal.replace(
                    record,
                    record.copy(noAudioSessionKeys = record.noAudioSessionKeys.orEmpty() + keys, nextAttemptAtMs = 0),
                    runtime
                ) != null
            }
        }
        // A pass is requested even when saving failed.
        wake()
        return saved
    }

    suspend fun prepareRelease(event: ImportedRecordingEvent, task: ImportTask): Mr20SyncBatchContext? {
        if (!event.hasMatchingDevice()) return null
        val lease = activate() ?: return null
        // The task id serves as the selection id.
        return contextForSelection(lease.scope, task.taskId)
    }

    suspend fun contextForRestored(row: CardFileInfoEntity): Mr20SyncBatchContext? {
        // Rows without a device file key get no context.
        val key = row.deviceFileKey ?: return null
        return contextsForRestored(listOf(row), preparing = false)[key]
    }

    internal suspend fun contextForRowAction(row: CardFileInfoEntity, expectedEpoch: Long): Mr20SyncBatchContext? {
        val lease = activate() ?: return null
        // A lease whose account generation differs from expectedEpoch gives null.
        if (lease.account.generation != expectedEpoch) return null
        return contextForRestored(row)
    }

    internal fun contextForSelection(scope: Mr20SyncBatchScope, selectionId: String): Mr20SyncBatchContext? {
        // The scope must match the current lease's. The context lists the sources of the
        // selection's leaf records.
        val lease = activate()?.takeIf { it.scope == scope } ?: return null
        val records = journal.records(scope, selectionId)
        if (records.isEmpty()) return null
        return context(lease, Mr20SyncBatchCoordinatorSources.leaves(records).map { it.source })
    }

    internal fun runtimeFor(ctx: Mr20SyncBatchContext): Mr20SyncBatchRuntime? = leaseOf(ctx)?.let(::runtime)

    /**
     * Reads only the selections named by the context's sources, and keeps only the records whose
     * source is one of them.
     */
    internal fun loadExact(ctx: Mr20SyncBatchContext): List<Mr20SyncBatchRecord> {
        if (leaseOf(ctx) == null) return emptyList()
        return ctx.sources.map { it.selectionId }.distinct().flatMap { selectionId ->
            journal.records(ctx.scope, selectionId).filter { it.source in ctx.sources }
        }
    }

    /** Applies [transform] to the one record of [ctx] that holds [sessionKey]; null when none was written. */
    internal suspend fun updateExact(
        ctx: Mr20SyncBatchContext,
        sessionKey: String,
        transform: (Mr20SyncBatchRecord) -> Mr20SyncBatchRecord,
    ): Mr20SyncBatchRecord? = serial.withLock {
        // Exactly one record must hold the session key; zero or several give null. A transform
        // that returns an equal record causes no write.
        val runtime = runtimeFor(ctx) ?: return null
        val record = loadExact(ctx).singleOrNull { sessionKey in it.source.manifests } ?: return null
        val next = transform(record)
        if (next == record) record else journal.replace(record, next, runtime)
    }

    /**
     * A discard of sessions whose batch create was never sent settles in the journal alone; null
     * when the batch reached the server and the discard must go the ordinary way.
     */
    internal suspend fun settleUnsentLocalDiscard(
        ctx: Mr20SyncBatchContext,
        sessionKeys: Set<String>,
    ): Boolean? = serial.withLock {
        // Returns false for a retired context, or when the context does not resolve to exactly one
        // record. Returns null once a create was sent or a server state exists.
        val runtime = runtimeFor(ctx) ?: return false
        val record = loadExact(ctx).singleOrNull() ?: return false
        if (record.createSent || record.server != null) return null
        journal.replace(record, record.copy(discarded = record.discarded + sessionKeys, nextAttemptAtMs = 0), runtime) != null
    }

    suspend fun admitBeforeUpload(
        original: Mr20SyncBatchContext?,
        row: CardFileInfoEntity,
    ): Mr20SyncBatchUploadAdmission {
        // Without a lease the upload is refused. A row with no batch context is admitted, since no
        // batch claims it.
        val lease = activate() ?: return Mr20SyncBatchUploadAdmission(false, null)
        // A context from a retired lease is replaced by a fresh lookup for the row.
        val ctx = original?.takeIf { leaseOf(it) != null } ?: contextForRestored(row)
            ?: return Mr20SyncBatchUploadAdmission(true, null)
        if (ctx.uncertain) return Mr20SyncBatchUploadAdmission(false, ctx)
        // The upload waits until every batch holding the recording allows it.
        val allowed = loadExact(ctx).all { record ->
            Mr20SyncBatchCoordinatorSources.uploadAllowed(deliverBeforeUpload(lease, record, row))
        }
        return Mr20SyncBatchUploadAdmission(allowed, ctx)
    }

    suspend fun beforeUpload(original: Mr20SyncBatchContext?, row: CardFileInfoEntity): Boolean =
        admitBeforeUpload(original, row).admitted

    suspend fun featureUnavailableBeforeUpload(original: Mr20SyncBatchContext?, row: CardFileInfoEntity): Boolean {
        // original is used without a lease check. loadExact returns nothing for a retired context,
        // which gives false here.
        val ctx = original ?: contextForRestored(row) ?: return false
        return loadExact(ctx).any { it.blocked && it.lastCode == "feature_disabled" }
    }

    suspend fun requestExplicitRetry(task: ImportTask): Boolean {
        val lease = activate() ?: return false
        // Retries the leaf records of the task's selection, with explicitRetryRemote as the remote
        // call for each parent.
        val records = journal.records(lease.scope, task.taskId)
        return retry(lease, Mr20SyncBatchCoordinatorSources.leaves(records)) { explicitRetryRemote(lease, it) }
    }

    suspend fun requestExplicitRetryForRow(row: CardFileInfoEntity, expectedEpoch: Long): Boolean {
        // An uncertain context or an epoch mismatch gives false.
        val ctx = contextForRowAction(row, expectedEpoch)?.takeUnless { it.uncertain } ?: return false
        val lease = leaseOf(ctx) ?: return false
        return retry(lease, loadExact(ctx)) { explicitRetryForRowRemote(lease, it) }
    }

    /**
     * Opens a retry child for the members the server left retryable in each parent; true when at
     * least one child was stored.
     */
    private suspend fun retry(
        lease: Lease,
        parents: List<Mr20SyncBatchRecord>,
        remote: suspend (Mr20SyncBatchRecord) -> Mr20SyncBatchRemote<com.bravavio.aiows.android.common.network.bean.RecordingSyncBatch>,
    ): Boolean {
        var stored = false
        for (parent in parents) {
            // Parents whose remote call fails are skipped. retryableMembers picks, from the
            // parent's requested session keys, those the returned batch leaves retryable.
            val batch = (remote(parent) as? Mr20SyncBatchRemote.Success)?.value ?: continue
            val members = Mr20SyncBatchCoordinatorSources.retryableMembers(
                batch,
                parent.source.request.sessionKeys.toSet()
            )
            if (members.isEmpty()) continue
            // The child gets a fresh batch id, only the retryable sessions and their manifests,
            // and the parent's batch id as retryOfBatchId. Ledger row ids are carried over for
            // those members.
            val source = parent.source.copy(
                request = parent.source.request.copy(batchId = UUID.randomUUID().toString(), sessionKeys = members),
                manifests = parent.source.manifests.filterKeys { it in members },
                retryOfBatchId = parent.source.request.batchId
            )
            val child = Mr20SyncBatchRecord(source, System.currentTimeMillis(), ledgerRowIds = parent.rowIdsFor(members))
            // serial is held per child, not across the remote calls.
            serial.withLock {
                journal.appendMembers(lease.scope, parent.source.selectionId, runtime(lease)) { listOf(child) }
            }?.let { stored = true }
        }
        if (stored) {
            changed(lease.scope, lease.account)
            wake()
        }
        return stored
    }

    suspend fun recoveryState(date: LocalDate, zone: ZoneId): RecoveryState {
        val lease = activate() ?: return RecoveryState(false)
        // Matches on the request's date string (LocalDate.toString gives ISO yyyy-MM-dd) and the
        // zone id. Any exception while reading counts as needing recovery.
        val pending = runCatching {
            store.selectionIds(lease.scope).any { selectionId ->
                journal.records(lease.scope, selectionId).any {
                    pending(it) && it.source.request.date == date.toString() && it.source.request.timeZone == zone.id
                }
            }
        }.getOrDefault(true)
        return RecoveryState(pending)
    }

    /**
     * A session is allowed for destination only while the lease is current and destination lists
     * the session, has not discarded it and does not hold it in legacyFallback.
     */
    internal fun partitionMemberAllowed(
        lease: Lease,
        destination: Mr20SyncBatchRecord,
        sessionKey: String,
    ): Boolean = current(lease) &&
        sessionKey in destination.source.manifests &&
        sessionKey !in destination.discarded &&
        sessionKey !in destination.legacyFallback

    /**
     * Prepare requires sourceDeviceType 3 and a null or blank cardId; release requires only the
     * device type.
     */
    internal fun prepareAllowed(lease: Lease, row: CardFileInfoEntity): Boolean =
        current(lease) && row.sourceDeviceType == 3 && row.cardId.isNullOrBlank()

    internal fun releaseAllowed(lease: Lease, row: CardFileInfoEntity): Boolean =
        current(lease) && row.sourceDeviceType == 3

    /** Writes the ledger row of each committed row into the batches that list its file as uploaded. */
    internal fun bindCommittedTaskRows(lease: Lease, rows: Collection<CardFileInfoEntity>) {
        val runtime = runtime(lease)
        for (selectionId in store.selectionIds(lease.scope)) {
            for (record in journal.records(lease.scope, selectionId)) {
                val uploaded = record.source.manifests.values.flatMap { it.segments }
                    .filter { it.state == "uploaded" }.mapTo(mutableSetOf()) { it.deviceFileKey }
                // A row binds only with a positive id, a file key listed as uploaded, a non-null
                // ledgerRowIds map and no id already stored for that key. Existing bindings are
                // therefore kept, and records without a map are left alone.
                val bound = rows.filter { row ->
                    row.id > 0L && row.deviceFileKey in uploaded &&
                        record.ledgerRowIds != null && record.ledgerRowIds[row.deviceFileKey] == null
                }
                if (bound.isEmpty()) continue
                journal.replace(
                    record,
                    record.copy(ledgerRowIds = record.ledgerRowIds.orEmpty() + bound.associate { it.deviceFileKey!! to it.id }),
                    runtime
                )
            }
        }
    }

    private companion object {
        /**
         * Server states after which a batch needs no more delivery, unless a finish is still
         * unacknowledged.
         */
        val TERMINAL = setOf("ready", "completed_with_failures", "cancelled", "expired")
    }
}
