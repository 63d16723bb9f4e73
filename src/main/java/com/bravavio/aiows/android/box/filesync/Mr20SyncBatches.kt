/*
 * Routes MR20 sync-batch work from the upload and import paths to one lazily created coordinator,
 * and most entry points return a fixed result when the local device-transfer test mode is enabled.
 * Adopted pieces, occupancy rejections, legacy fallbacks and discards become pending actions. Each
 * action carries fingerprints of the batch and its members, is stored in an action store, and is
 * later applied to the exact batch record only if those fingerprints still match. One background
 * runner per process drains stored actions for the signed-in scope; actionLock and actionVersion
 * serialize its start, restart and shutdown. quiesceExisting bumps the version so that a pass
 * still in flight exits at its next lock check.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.os.SystemClock
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.auth.HybridAuthManager
import com.bravavio.aiows.android.box.device.DeviceType
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.eventbus.EventBusUtils
import com.bravavio.aiows.android.common.network.ApiClient
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import com.bravavio.aiows.android.common.testing.DeviceTransferLocalTestMode
import com.bravavio.aiows.android.db.HeraLedgerDatabase
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Mr20SyncBatches {
    /**
     * The running pass or the delayed-start job, or null when neither exists. It is read and
     * written only under actionLock.
     */
    private var actionJob: Job? = null
    /**
     * Incremented by every runner start and by quiesceExisting. A pass or delayed start that later
     * sees a different value exits without clearing actionJob or restarting, so it cannot undo a
     * newer runner's state.
     */
    private var actionVersion = 0L
    /**
     * Set when work arrives while a pass is active, so that the pass rereads the store once more
     * instead of finishing.
     */
    private var actionWakeAgain = false
    /**
     * Double-checked lazy singleton. It is volatile so that other threads see a fully constructed
     * coordinator.
     */
    @Volatile private var instance: Mr20SyncBatchCoordinator? = null
    /**
     * The SupervisorJob keeps one failed runner from cancelling the scope and, with it, any later
     * runners.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val actionLock = Any()
    /**
     * Holds in memory any action whose store write or removal failed with IOException. It is
     * pruned on quiesce and cleared per scope in clearScope.
     */
    private val volatileActions = Mr20SyncBatchVolatileActions()
    /**
     * remaining(key, now) gives the milliseconds to wait before a runner may start for an owner
     * and target key.
     */
    private val actionFloor = Mr20TimeRetryFloor()

    /**
     * Only the first caller's applicationContext is kept. The coordinator gets a token transport
     * that ignores its fourth argument, plus a change callback that posts a bus event and starts
     * the action runner for the changed scope.
     */
    fun get(context: Context): Mr20SyncBatchCoordinator {
        DeviceTransferLocalTestMode.requireCloudAudioAllowed()
        return instance ?: synchronized(this) {
            val app = context.applicationContext
            instance ?: Mr20SyncBatchCoordinator(
                app,
                transport = { appContext, account, forceRefresh, _ ->
                    HybridAuthManager.getInstance(appContext).accessTokenFor(account, forceRefresh)
                }
            ) { scope, account ->
                EventBusUtils.post(AppEvent.Mr20SyncBatchChangedEvent(account, scope.target))
                startActions(app, scope)
            }.also { instance = it }
        }
    }

    /**
     * Wakes the coordinator, then starts the runner for the signed-in scope. Nothing is started
     * when no scope can be built.
     */
    fun wake(context: Context) {
        if (DeviceTransferLocalTestMode.enabled) return
        get(context).wake()
        currentScope(context)?.let { startActions(context, it) }
    }

    /**
     * The version is bumped and the job detached inside the lock, but the join happens outside it,
     * because a suspension point cannot sit inside a synchronized block. A delayed start that
     * wakes after this sees the new version and returns.
     */
    suspend fun quiesceExisting() {
        val job = synchronized(actionLock) {
            actionVersion += 1
            actionWakeAgain = false
            actionJob.also { actionJob = null }
        }
        job?.cancelAndJoin()
        instance?.quiesce()
        volatileActions.prune()
    }

    /**
     * Reports success without touching the coordinator in test mode.
     */
    suspend fun checkpointCompletedTask(context: Context, task: ImportTask): Boolean {
        if (DeviceTransferLocalTestMode.enabled) return true
        return get(context).checkpointCompletedTask(task)
    }

    /**
     * Returns the accepted received byte count only when every check passes; the first failed
     * check returns null. The account owner must match the source scope, the latest proof for the
     * key must carry a valid end-marker loss, and the key must sit in exactly one segment. The
     * ledger row must have no card id, its audio path must match the proof, its original index
     * must still match, and the ledger must verify the proof for the account.
     */
    internal suspend fun verifiedReceivedSize(
        context: Context,
        source: Mr20SyncBatchSource,
        key: String
    ): Long? {
        val ledger = FileSyncCoordinator.getInstance(context).deletionCoordinator
        val account = ledger.currentAccount() ?: return null
        if (account.ownerFingerprint != source.scope.owner) return null
        val evidence = ledger.persistence.latestProof(
            account.ownerFingerprint,
            3,
            key
        ) ?: return null
        val accepted = evidence.acceptedLoss?.takeIf { it.valid && it.isEndMarkerCompletion }
            ?: return null
        // A key listed by two segments across the manifests also yields null.
        source.manifests.values.flatMap { it.segments }
            .singleOrNull { it.deviceFileKey == key } ?: return null
        val row = HeraLedgerDatabase.getInstance(context)
            .cardFileInfoEntityDao().queryByDeviceFileKey(key) ?: return null
        // A row that already has a card id never yields a size.
        if (!row.cardId.isNullOrBlank() ||
            !sameCanonicalAudioPath(row.audioFilePath, evidence.localPath) ||
            !ledger.persistence.originalIndexMatchesNow(row.id, evidence)
        ) return null
        return accepted.receivedBytes.takeIf { ledger.verifies(evidence, account) }
    }

    suspend fun noteNoAudioCompletion(
        context: Context,
        event: ImportedRecordingEvent,
        task: ImportTask
    ): Boolean =
        if (!DeviceTransferLocalTestMode.enabled) get(context).noteNoAudioCompletion(event, task) else true

    suspend fun prepareRelease(
        context: Context,
        event: ImportedRecordingEvent,
        task: ImportTask
    ): Mr20SyncBatchContext? = if (!DeviceTransferLocalTestMode.enabled) {
        get(context).prepareRelease(event, task)
    } else null

    /**
     * Only rows whose sourceDeviceType is 3 are looked up; any other row yields null.
     */
    suspend fun contextForRestored(
        context: Context,
        row: CardFileInfoEntity
    ): Mr20SyncBatchContext? = if (!DeviceTransferLocalTestMode.enabled &&
        row.sourceDeviceType == 3
    ) {
        get(context).contextForRestored(row)
    } else null

    /**
     * Rows with another sourceDeviceType are dropped before lookup, so they never appear in the
     * returned map.
     */
    suspend fun contextsForRestored(
        context: Context,
        rows: List<CardFileInfoEntity>
    ): Map<String, Mr20SyncBatchContext> = if (!DeviceTransferLocalTestMode.enabled) {
        get(context).contextsForRestored(
            rows.filter { it.sourceDeviceType == 3 },
            preparing = false
        )
    } else emptyMap()

    suspend fun beforeUpload(
        context: Context,
        original: Mr20SyncBatchContext?,
        row: CardFileInfoEntity
    ): Boolean = if (!DeviceTransferLocalTestMode.enabled) {
        get(context).beforeUpload(original, row)
    } else false

    /**
     * In test mode the admission is built as (false, null) without calling the coordinator.
     */
    suspend fun admitBeforeUpload(
        context: Context,
        original: Mr20SyncBatchContext?,
        row: CardFileInfoEntity
    ): Mr20SyncBatchUploadAdmission = if (!DeviceTransferLocalTestMode.enabled) {
        get(context).admitBeforeUpload(original, row)
    } else Mr20SyncBatchUploadAdmission(false, null)

    suspend fun featureUnavailableBeforeUpload(
        context: Context,
        original: Mr20SyncBatchContext?,
        row: CardFileInfoEntity
    ): Boolean = if (!DeviceTransferLocalTestMode.enabled) {
        get(context).featureUnavailableBeforeUpload(original, row)
    } else false

    suspend fun requestExplicitRetry(context: Context, task: ImportTask): Boolean =
        if (!DeviceTransferLocalTestMode.enabled) get(context).requestExplicitRetry(task) else false

    suspend fun requestExplicitRetryForRow(
        context: Context,
        row: CardFileInfoEntity,
        expectedEpoch: Long
    ): Boolean = if (!DeviceTransferLocalTestMode.enabled) {
        get(context).requestExplicitRetryForRow(row, expectedEpoch)
    } else false

    /**
     * Recovery is needed if the coordinator reports it or if the action store still lists actions
     * for the current scope. With no signed-in scope, the answer is false.
     */
    suspend fun needsRecovery(context: Context, date: LocalDate, zone: ZoneId): Boolean {
        if (DeviceTransferLocalTestMode.enabled) return false
        if (get(context).recoveryState(date, zone).needsRecovery) return true
        val scope = currentScope(context) ?: return false
        // An unreadable action store counts as pending work.
        return runCatching { Mr20SyncBatchActionStore(context).list(scope).isNotEmpty() }
            .getOrDefault(true)
    }

    /**
     * Clears persisted batches, persisted actions and in-memory actions for the scope. It does not
     * stop a runner that is already working on that scope.
     */
    fun clearScope(context: Context, owner: String, target: String = ApiClient.BASE_URL) {
        if (DeviceTransferLocalTestMode.enabled) return
        val scope = Mr20SyncBatchScope(owner, target)
        Mr20SyncBatchStore(context).clearScope(scope)
        Mr20SyncBatchActionStore(context).clearScope(scope)
        volatileActions.clearScope(scope)
    }

    /**
     * Returns silently when the context is null or uncertain, when the object key or card id is
     * blank, or when the row's name has no session key. Otherwise it enqueues one "piece" action
     * for each source whose session manifest has an uploaded segment for this file. Example: two
     * sources that both list the session produce two actions, each with a single-source context.
     */
    suspend fun pieceAdopted(
        context: Context,
        ctx: Mr20SyncBatchContext?,
        row: CardFileInfoEntity,
        objectKey: String?,
        cardId: String,
        route: String?
    ) {
        val admitted = ctx ?: return
        if (admitted.uncertain || objectKey.isNullOrBlank() || cardId.isBlank()) return
        val fileKey = row.deviceFileKey ?: return
        // The recording id is preferred; the file name is parsed only when it is null.
        val file = Mr20SessionFile.parse(row.recordingId ?: row.fileName) ?: return
        val key = file.sessionKey ?: return
        for (source in admitted.sources.filter { source ->
            source.manifests[key]?.segments.orEmpty().any {
                it.state == "uploaded" && it.deviceFileKey == fileKey
            }
        }) {
            // Narrows the context to this source so that runtime lookup and apply touch only its
            // batch.
            val dormant = one(admitted, source)
            // The proof records the batch and member fingerprints as they are now, so that apply
            // can reject it if either has changed by the time it runs.
            val proof = Mr20SyncBatchRouteProof(
                source.scope,
                source.selectionId,
                source.request.batchId,
                Mr20SyncBatchRouteGuard.batchFingerprint(source.request),
                key,
                Mr20SyncBatchRouteGuard.fingerprint(source.manifests.getValue(key)),
                fileKey,
                objectKey,
                cardId,
                System.currentTimeMillis(),
                adoptionRoute = route
            )
            enqueue(context, dormant, action(source, "piece", setOf(key), proof))
        }
    }

    /**
     * Acts only on the "segment_already_imported" code. It acts only on sources whose manifest for
     * the session fingerprints the same as the rejected request, so a request built from another
     * manifest state marks nothing.
     */
    suspend fun occupancyRejected(
        context: Context,
        ctx: Mr20SyncBatchContext?,
        request: RecordingSessionRequest,
        code: String?
    ) {
        val admitted = ctx ?: return
        if (admitted.uncertain || code != "segment_already_imported") return
        for (source in admitted.sources.filter { source ->
            source.manifests[request.sessionKey]?.let {
                Mr20SyncBatchRouteGuard.fingerprint(it) == Mr20SyncBatchRouteGuard.fingerprint(request)
            } == true
        }) {
            val dormant = one(admitted, source)
            enqueue(
                context,
                dormant,
                action(source, "rejection", setOf(request.sessionKey),
                    rejectedKey = request.sessionKey,
                    rejectedAt = System.currentTimeMillis(),
                    code = code)
            )
        }
    }

    /**
     * Sets nextAttemptAtMs to 0 so the exact record is due at once. Failures are swallowed, and
     * wake runs even when the context is null or uncertain.
     */
    suspend fun sessionAccepted(context: Context, ctx: Mr20SyncBatchContext?, key: String) {
        ctx?.takeUnless { it.uncertain }?.let {
            runCatching {
                get(context).updateExact(it, key) { record ->
                    record.copy(nextAttemptAtMs = 0)
                }
            }
        }
        wake(context)
    }

    /**
     * Returns whether the legacy upload may go ahead. A null context allows it; an uncertain
     * context or a null request blocks it. Sources whose manifest does not match the request are
     * ignored, and if none match, the upload is allowed. For each live matching record, a "legacy"
     * action is applied synchronously, then the record is delivered once and checked again.
     */
    suspend fun beforeLegacy(
        context: Context,
        ctx: Mr20SyncBatchContext?,
        request: RecordingSessionRequest?
    ): Boolean {
        if (ctx == null || ctx.uncertain || request == null) return ctx == null
        val sources = ctx.sources.filter { source ->
            source.manifests[request.sessionKey]?.let {
                Mr20SyncBatchRouteGuard.fingerprint(it) == Mr20SyncBatchRouteGuard.fingerprint(request)
            } == true
        }
        if (sources.isEmpty()) return true
        for (source in sources) {
            val dormant = one(ctx, source)
            val coordinator = get(context)
            // A missing runtime, or anything other than exactly one exact record, blocks the
            // legacy upload.
            val runtime = coordinator.runtimeFor(dormant) ?: return false
            val record = coordinator.loadExact(dormant).singleOrNull() ?: return false
            if (!record.createRejectedDisabled && record.server?.state != "cancelled") {
                if (!enqueue(
                        context,
                        dormant,
                        action(source, "legacy", setOf(request.sessionKey)),
                        waitForApply = true
                    )
                ) return false
                val currentRecord = coordinator.loadExact(dormant).singleOrNull() ?: return false
                val transport: suspend (AccountEpochToken, Boolean) -> String? = { account, forceRefresh ->
                    HybridAuthManager.getInstance(context).accessTokenFor(account, forceRefresh)
                }
                // A fresh journal and API client are built for each call. A null delivery result
                // blocks the legacy upload.
                val settled = Mr20SyncBatchRouteDelivery(
                    Mr20SyncBatchJournal(Mr20SyncBatchStore(context)),
                    Mr20SyncBatchApi(ApiClient.getApiService(),
                        ctx.account,
                        transport)
                ).deliverOne(currentRecord, runtime) ?: return false
                val member = settled.server?.members?.singleOrNull { it.sessionKey == request.sessionKey }
                // Legacy upload stays blocked while the batch is live and the member is neither
                // accepted nor an abandoned, never-sent create.
                val blocked = !settled.createRejectedDisabled &&
                    settled.server?.state != "cancelled" &&
                    settled.server?.sealed != true &&
                    member?.state?.let(Mr20SyncBatchRules::acceptedMember) != true &&
                    (settled.lastCode != "batch_not_created_abandoned" || settled.createSent)
                if (blocked) return false
            }
        }
        return true
    }

    /**
     * Builds discard actions without storing them; commitDiscard stores them later. It yields
     * nothing unless the scope's epoch generation equals expectedEpoch, the task is an MR20 task,
     * and a certain context exists for the task's selection at that epoch.
     */
    suspend fun captureDiscard(
        context: Context,
        task: ImportTask,
        expectedEpoch: Long
    ): List<Mr20SyncBatchPendingAction> {
        if (DeviceTransferLocalTestMode.enabled) return emptyList()
        val scope = currentScope(context) ?: return emptyList()
        val current = AccountEpochGates.get(context).capture(scope.owner) ?: return emptyList()
        if (current.generation != expectedEpoch || task.deviceType != DeviceType.MR20) return emptyList()
        val original = get(context).contextForSelection(scope, task.taskId) ?: return emptyList()
        if (original.uncertain || original.account.generation != expectedEpoch) return emptyList()
        // Only files not yet DONE count. Example: file A is DONE and file B is pending, so only
        // sessions with an uploaded segment for B's key are discarded.
        val keys = task.files.filter { it.state != ImportFileState.DONE }
            .mapTo(mutableSetOf()) { it.key(task.deviceMac) }
        if (keys.isEmpty()) return emptyList()
        val records = get(context).loadExact(original)
        val activeMembers = Mr20SyncBatchCoordinatorSources.activeMembers(records)
        // A session is kept only if it is still an active member of its batch and has an uploaded
        // segment for one of the pending files. Records left with no such session produce no
        // action.
        return records.mapNotNull { record ->
            val live = record.source.manifests.filterKeys { key ->
                key in activeMembers.getValue(record.source.request.batchId) &&
                    record.source.manifests.getValue(key).segments.any {
                        it.state == "uploaded" && it.deviceFileKey in keys
                    }
            }
            if (live.isEmpty()) null else action(record.source, "discard", live.keys)
        }
    }

    /**
     * The single-row form of captureDiscard. It has no test-mode check, does not filter by active
     * membership, and yields one action per source whose session lists this file as uploaded.
     */
    suspend fun captureRowDiscard(
        context: Context,
        row: CardFileInfoEntity,
        expectedEpoch: Long
    ): List<Mr20SyncBatchPendingAction> {
        val original = get(context).contextForRowAction(row, expectedEpoch) ?: return emptyList()
        if (original.uncertain || original.account.generation != expectedEpoch) return emptyList()
        val fileKey = row.deviceFileKey ?: return emptyList()
        val key = Mr20SessionFile.parse(row.recordingId ?: row.fileName)?.sessionKey
            ?: return emptyList()
        return original.sources.filter { source ->
            source.manifests[key]?.segments.orEmpty().any {
                it.state == "uploaded" && it.deviceFileKey == fileKey
            }
        }.map { source -> action(source, "discard", setOf(key)) }
    }

    /**
     * Each captured action is checked against a freshly loaded context for its selection; one
     * whose selection or batch is gone is skipped. apply still compares fingerprints, so a batch
     * changed since capture is left alone. Results of enqueue are not reported.
     */
    suspend fun commitDiscard(context: Context, events: List<Mr20SyncBatchPendingAction>) {
        if (DeviceTransferLocalTestMode.enabled) return
        for (event in events) {
            val fresh = get(context).contextForSelection(event.scope, event.selectionId)
                ?: continue
            val source = fresh.sources.singleOrNull { it.request.batchId == event.batchId }
                ?: continue
            enqueue(context, one(fresh, source), event)
        }
    }

    /**
     * Copies the context with only the given source, keeping scope, account, lease and
     * uncertainty.
     */
    internal fun one(
        context: Mr20SyncBatchContext,
        source: Mr20SyncBatchSource
    ): Mr20SyncBatchContext = Mr20SyncBatchContext(
        context.scope,
        context.account,
        context.leaseId,
        listOf(source),
        context.uncertain
    )

    /**
     * Every key must be present in the source manifests, since getValue throws otherwise.
     * sessionKeys is filled only for "discard" and "legacy"; for other kinds, apply reads keys
     * from memberFingerprints.
     */
    private fun action(
        source: Mr20SyncBatchSource,
        kind: String,
        keys: Set<String>,
        proof: Mr20SyncBatchRouteProof? = null,
        rejectedKey: String? = null,
        rejectedAt: Long? = null,
        code: String? = null
    ) = Mr20SyncBatchPendingAction(
        scope = source.scope,
        selectionId = source.selectionId,
        batchId = source.request.batchId,
        batchRequestFingerprint = Mr20SyncBatchRouteGuard.batchFingerprint(source.request),
        kind = kind,
        memberFingerprints = keys.associateWith {
            Mr20SyncBatchRouteGuard.fingerprint(source.manifests.getValue(it))
        },
        sessionKeys = if (kind == "discard" || kind == "legacy") keys else emptySet(),
        proof = proof,
        sessionKey = rejectedKey,
        requestFingerprint = rejectedKey?.let {
            Mr20SyncBatchRouteGuard.fingerprint(source.manifests.getValue(it))
        },
        rejectionAtMs = rejectedAt,
        code = code
    )

    /**
     * Null when there is no refreshable session or no captured epoch for the user's fingerprint.
     * The target is always BASE_URL.
     */
    private fun currentScope(context: Context): Mr20SyncBatchScope? =
        HybridAuthManager.getInstance(context).refreshableSession?.userId
            ?.let(AccountEpochGates::fingerprintFor)
            ?.takeIf { AccountEpochGates.get(context).capture(it) != null }
            ?.let { Mr20SyncBatchScope(it, ApiClient.BASE_URL) }

    /**
     * Returns true once the action is stored (when not waiting), or once it is applied (when
     * waiting). Without an owning runtime nothing is stored. Every exit where the action was
     * stored or the owner is still current starts the runner, so a stored action is never left
     * without a pass.
     */
    private suspend fun enqueue(
        context: Context,
        original: Mr20SyncBatchContext,
        event: Mr20SyncBatchPendingAction,
        waitForApply: Boolean = false
    ): Boolean {
        val owner = get(context).runtimeFor(original) ?: return false
        // Once the action is stored, the runner is started even if this runtime is no longer current.
        var remembered = false
        try {
            val eventId = Mr20SyncBatchActionStore.actionId(event)
            val store = Mr20SyncBatchActionStore(context)
            // A refused store write returns false, and the runner is started only if the owner is
            // still current.
            if (!store.remember(event, owner)) {
                if (owner.isCurrent()) startActions(context, event.scope)
                return false
            }
            remembered = true
            if (!waitForApply) {
                startActions(context, event.scope)
                return true
            }
            // Reads back the stored copy, so that the event applied and then removed with
            // removeIfEqual is the one persisted. If the read returns null, the runner is left to
            // handle it.
            val delivered = store.read(event.scope, eventId)
            if (delivered == null) {
                startActions(context, event.scope)
                return false
            }
            val applied = apply(context, original, delivered)
            if (applied) {
                try {
                    store.removeIfEqual(delivered, owner)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: IOException) {
                    // The action was applied but could not be removed, so it is kept in memory
                    // with its owner.
                    volatileActions.admit(delivered, owner)
                }
            }
            startActions(context, event.scope)
            return applied
        } catch (error: CancellationException) {
            if (remembered || owner.isCurrent()) startActions(context, event.scope)
            throw error
        } catch (_: IOException) {
            // A store failure keeps the action in memory instead of dropping it.
            volatileActions.admit(event, owner)
            if (remembered || owner.isCurrent()) startActions(context, event.scope)
            return false
        } catch (_: Exception) {
            if (remembered || owner.isCurrent()) startActions(context, event.scope)
            return false
        } catch (error: Throwable) {
            if (remembered || owner.isCurrent()) startActions(context, event.scope)
            throw error
        }
    }

    /**
     * Applies an action to the exact record of the one source with its batch id. It requires the
     * same scope and selection, the same batch fingerprint, and every member fingerprint to equal
     * the current manifest; any mismatch returns false. It returns true only if each key's update
     * changed the record.
     */
    private suspend fun apply(
        context: Context,
        original: Mr20SyncBatchContext,
        event: Mr20SyncBatchPendingAction
    ): Boolean {
        val source = original.sources.singleOrNull { it.request.batchId == event.batchId }
            ?: return false
        if (source.scope != event.scope ||
            source.selectionId != event.selectionId ||
            Mr20SyncBatchRouteGuard.batchFingerprint(source.request) != event.batchRequestFingerprint
        ) return false
        if (event.memberFingerprints.any { (key, fingerprint) ->
                source.manifests[key]?.let(Mr20SyncBatchRouteGuard::fingerprint) != fingerprint
            }
        ) return false
        // For a discard, a non-null result from settleUnsentLocalDiscard decides the outcome
        // without updating the record.
        if (event.kind == "discard") {
            get(context).settleUnsentLocalDiscard(
                one(original, source),
                event.sessionKeys
            )?.let { return it }
        }
        // Each kind's branch sets applied when it changes the record, and every change also makes
        // the record due at once with nextAttemptAtMs 0. An unknown kind leaves the record
        // unchanged, so the action is never reported as applied.
        var applied = false
        for (key in event.memberFingerprints.keys) {
            val exact = get(context).updateExact(one(original, source), key) { record ->
                when (event.kind) {
                    "rejection" -> {
                        // Marks every proof for this session with the rejection time and code.
                        // With no such proof, the record is unchanged and apply returns false.
                        val proofs = record.routeProofs.orEmpty()
                        val matched = proofs.any { it.value.sessionKey == key }
                        if (!matched) return@updateExact record
                        applied = true
                        record.copy(routeProofs = proofs.mapValues { (_, proof) ->
                            if (proof.sessionKey == key) proof.copy(
                                occupancyRejectionAtMs = event.rejectionAtMs,
                                occupancyRejectionCode = event.code
                            ) else proof
                        }, nextAttemptAtMs = 0)
                    }
                    "legacy" -> {
                        applied = true
                        record.copy(legacyFallback = record.legacyFallback + event.sessionKeys, nextAttemptAtMs = 0)
                    }
                    "piece" -> {
                        val proof = requireNotNull(event.proof)
                        val proofs = record.routeProofs.orEmpty()
                        // An existing proof for the same device file with a different object key
                        // or card id wins; the record is unchanged and apply returns false.
                        if (proofs[proof.deviceFileKey]?.let {
                                it.objectKey != proof.objectKey ||
                                    it.adoptedCardId != proof.adoptedCardId
                            } == true) return@updateExact record
                        // The existing proof for the file is kept if one exists; otherwise the new
                        // proof is added.
                        val merged = proofs +
                            (proof.deviceFileKey to (proofs[proof.deviceFileKey] ?: proof))
                        val uploaded = source.manifests.getValue(key).segments
                            .filter { it.state == "uploaded" }
                            .mapTo(mutableSetOf()) { it.deviceFileKey }
                        val adopted = merged.values.filter {
                            it.sessionKey == key &&
                                !it.objectKey.isNullOrBlank() &&
                                !it.adoptedCardId.isNullOrBlank() &&
                                Mr20SyncBatchRouteGuard.isProductionAdoptionRoute(it.adoptionRoute)
                        }.mapTo(mutableSetOf()) { it.deviceFileKey }
                        applied = true
                        // Example: the session has uploaded f1 and f2, f1 already has a production
                        // adoption, and f2 is adopted now. The adopted set {f1, f2} covers both,
                        // so f2's proof is stamped finalized at the new proof's adoptedAtMs. With
                        // f2 not yet adopted, nothing is stamped.
                        record.copy(routeProofs = if (adopted.containsAll(uploaded)) {
                            merged + (proof.deviceFileKey to merged
                                .getValue(proof.deviceFileKey)
                                .copy(perFileRouteFinalizedAtMs = proof.adoptedAtMs))
                        } else merged, nextAttemptAtMs = 0)
                    }
                    "discard" -> {
                        applied = true
                        record.copy(discarded = record.discarded + event.sessionKeys, nextAttemptAtMs = 0)
                    }
                    else -> record
                }
            } ?: return false
            if (!applied) return false
        }
        return applied
    }

    /**
     * Starts at most one runner, and only for the signed-in scope. A pass that ended by an
     * exception leaves actionJob set but inactive, which the isActive check treats as having no
     * runner.
     */
    private fun startActions(context: Context, expectedScope: Mr20SyncBatchScope) {
        if (currentScope(context) != expectedScope) return
        synchronized(actionLock) {
            val running = actionJob
            if (running != null && running.isActive) {
                // The running pass picks up the new work before it finishes.
                actionWakeAgain = true
                return
            }
            // The floor is tracked per owner and target.
            val floorKey = expectedScope.owner + expectedScope.target
            val remaining = actionFloor.remaining(floorKey, SystemClock.elapsedRealtime())
            val version = ++actionVersion
            // While the floor applies, a delayed job waits it out, then re-enters startActions,
            // which checks the scope and the floor again. If quiesce or another start changed the
            // version in the meantime, the job exits.
            if (remaining > 0L) {
                actionJob = jobs.launch {
                    delay(remaining)
                    synchronized(actionLock) {
                        if (actionVersion != version) return@launch
                        actionJob = null
                    }
                    startActions(context, expectedScope)
                }
                return
            }
            actionWakeAgain = false
            actionJob = jobs.launch {
                do {
                    val store = Mr20SyncBatchActionStore(context)
                    // An unreadable store gives an empty pass, not a failure.
                    val pending = runCatching { store.list(expectedScope).mapNotNull { store.read(expectedScope, it) } }.getOrDefault(emptyList())
                    for (event in pending) {
                        // Stops the pass as soon as the signed-in scope changes.
                        if (currentScope(context) != expectedScope) break
                        val fresh = get(context).contextForSelection(event.scope, event.selectionId)
                            ?: continue
                        val source = fresh.sources.singleOrNull { it.request.batchId == event.batchId }
                            ?: continue
                        val dormant = one(fresh, source)
                        val runtime = get(context).runtimeFor(dormant) ?: continue
                        // Each action is applied against a freshly loaded single-source context
                        // and removed only once it is applied. Unapplied actions stay stored for a
                        // later pass.
                        if (apply(context, dormant, event)) {
                            try {
                                store.removeIfEqual(event, runtime)
                            } catch (_: IOException) {
                                volatileActions.admit(event, runtime)
                            }
                        }
                    }
                    val again = synchronized(actionLock) {
                        if (actionVersion != version) return@launch
                        // Reading and clearing the flag under the lock means a wake that arrives
                        // after this point starts a fresh pass, because actionJob is cleared here
                        // when no wake is pending.
                        actionWakeAgain.also { actionWakeAgain = false; if (!it) actionJob = null }
                    }
                } while (again)
            }
        }
    }
}
