/*
 * Keeps the per-account list of device file deletion tasks in DeviceDeletionPersistence and
 * mirrors it into a StateFlow. Each public mutation takes the mutex and reads the current rows
 * through load(). It then checks the request against the current account and hands only the rows
 * that changed to save(). save() writes those rows, checks the account again and publishes
 * merge(all, changes). On the first load for an account, load() turns rows left in SENDING into
 * RECONCILING and cancels unsent rows from an older account generation. A failed read or write
 * sets persistenceUnsafe, which makes sendOnce refuse. sendOnce persists SENDING before calling
 * the external write, and reconcile later settles sent tasks from catalog evidence.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.box.device.DeviceType
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * account is called again at every check rather than captured once, so a switch or close between
 * steps is noticed; now and newId are injectable so timestamps and task or attempt ids can be
 * fixed.
 */
class DeviceDeletionRepository(
    private val persistence: DeviceDeletionPersistence,
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val diagnostics: DeviceDeletionDiagnostics = DeviceDeletionDiagnostics(),
) {
    // Account whose rows were last read successfully; load compares it with the current account to
    // detect a switch and to run SENDING recovery on the first read for that account.
    private var initializedAccount: DeviceDeletionAccount? = null

    // Set by a failed read, validation or write; nothing in this class clears it, and sendOnce
    // rejects every send while it is true.
    @Volatile
    var persistenceUnsafe: Boolean = false
        private set

    // Serialises every load-modify-save sequence; load and save are only reached while it is held.
    // The lock is not reentrant, so a public method must not call another locking method from
    // inside withLock.
    private val mutex = Mutex()
    // Last published snapshot; emptied on account close or switch and when an account change is
    // seen after a write.
    private val _tasks = MutableStateFlow<List<DeviceDeletionTask>>(emptyList())
    val tasks: StateFlow<List<DeviceDeletionTask>> = _tasks.asStateFlow()

    // The default for sent is "no" only when the phase cannot have been sent and no attempt id
    // exists, otherwise "unknown". runCatching keeps a throwing account provider or diagnostics
    // sink from failing the operation being recorded.
    fun recordDecision(task: DeviceDeletionTask, reason: String, sent: String = if (!task.phase.mayHaveSent && task.attemptId == null) "no" else "unknown") {
        runCatching {
            val currentAccount = account()
            // Only record diagnostics for tasks that belong to the current account.
            if (currentAccount?.ownerFingerprint == task.ownerFingerprint) {
                diagnostics.record(task, reason, sent, owner = currentAccount)
            }
        }
    }

    // Writes only the changed rows. Any exception marks persistence unsafe and records
    // storage_failed for each row. The exception is then rethrown, so save never publishes or
    // reports Applied for rows that were not stored.
    private suspend fun persist(changes: List<DeviceDeletionTask>) {
        try {
            persistence.save(changes)
        } catch (e: Exception) {
            persistenceUnsafe = true
            changes.forEach { task -> recordDecision(task, "storage_failed") }
            DeviceDeletionLog.w("任务库写入失败，锁定删除：${e.javaClass.simpleName}")
            throw e
        }
    }

    // A plain reload under the lock; it still runs the recovery and diagnostics steps of load.
    suspend fun refresh(): List<DeviceDeletionTask> = mutex.withLock { load() }

    // Single-target wrapper; an import-owned target is rejected before the lock is taken, and
    // nothing is read or written.
    suspend fun prepareDeviceDeletion(
        expectedAccount: DeviceDeletionAccount,
        target: DeviceDeletionTarget,
        source: DeviceDeletionSource,
        proofId: String?,
        targetHasImportOwner: Boolean,
    ): DeviceDeletionChange =
        if (targetHasImportOwner) {
            DeviceDeletionChange.Rejected("import_owner")
        } else {
            prepareDeviceDeletions(expectedAccount, listOf(target to proofId), source)
        }

    suspend fun prepareDeviceDeletions(
        expectedAccount: DeviceDeletionAccount,
        targets: List<Pair<DeviceDeletionTarget, String?>>,
        source: DeviceDeletionSource,
    ): DeviceDeletionChange = mutex.withLock {
        // A closed account yields account_closed; a switched account, a CARD_TRASH source or an
        // empty batch are all reported as invalid_intent.
        val account = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        if (expectedAccount != account || source == DeviceDeletionSource.CARD_TRASH || targets.isEmpty()) {
            return@withLock DeviceDeletionChange.Rejected("invalid_intent")
        }
        // Two targets sharing a deviceFileKey reject the whole batch: for targets with keys [k1,
        // k1], distinctBy gives 1 entry against 2, so nothing is created.
        val distinctTargets = targets.distinctBy { it.first.deviceFileKey }
        if (distinctTargets.size != targets.size) return@withLock DeviceDeletionChange.Rejected("invalid_intent")
        for ((target, proofId) in targets) {
            if (!target.isValid()) return@withLock DeviceDeletionChange.Rejected("invalid_intent")
            // AFTER_IMPORT deletions must carry a non-blank proof id; other sources may pass null.
            if (source == DeviceDeletionSource.AFTER_IMPORT && proofId.isNullOrBlank()) {
                return@withLock DeviceDeletionChange.Rejected("invalid_intent")
            }
        }
        val all = load()
        // Any row in a file-occupying phase for the same file blocks the batch; the check runs
        // before any row is built, so a rejection writes nothing.
        if (all.any { existing -> existing.phase.occupiesFile && targets.any { (target, _) -> existing.target.sameFile(target) } }) {
            return@withLock DeviceDeletionChange.Rejected("deletion_owner")
        }
        // Every record in the batch shares one timestamp and gets its own fresh id.
        val timestamp = now()
        val records = targets.map { (target, proofId) ->
            DeviceDeletionTask(
                id = newId(),
                ownerFingerprint = account.ownerFingerprint,
                accountGeneration = account.generation,
                target = target,
                source = source,
                proofId = proofId,
                cards = emptyList(),
                createdAtMillis = timestamp,
                updatedAtMillis = timestamp,
                phase = DeviceDeletionPhase.QUEUED,
            )
        }
        save(account, all, records)
    }

    // The bare return inside withLock leaves the whole function, and withLock still releases the
    // mutex. Passing a null block clears an existing one.
    suspend fun setBlock(taskId: String, block: DeviceDeletionBlock?): DeviceDeletionChange = mutex.withLock {
        val activeAccount = account() ?: return DeviceDeletionChange.Rejected("account_closed")
        val snapshot = load()
        val task = snapshot.firstOrNull { it.id == taskId }
            ?: return DeviceDeletionChange.Rejected("missing_task")
        // Only tasks that still hold the file and are not busy with a card operation can be blocked.
        if (!task.phase.occupiesFile || task.block == DeviceDeletionBlock.CARD_OPERATION) {
            return DeviceDeletionChange.Rejected("not_pending")
        }
        val changed = task.copy(
            updatedAtMillis = now(),
            block = block,
        )
        save(activeAccount, snapshot, listOf(changed))
    }

    suspend fun markReconciling(taskId: String, attemptId: String): DeviceDeletionChange = mutex.withLock {
        val activeAccount = account() ?: return DeviceDeletionChange.Rejected("account_closed")
        val snapshot = load()
        val task = snapshot.firstOrNull { it.id == taskId }
            ?: return DeviceDeletionChange.Rejected("missing_task")
        // The attempt id must equal the one stored by sendOnce, so a worker holding an older
        // attempt cannot move a newer one.
        if (!task.phase.mayHaveSent || task.attemptId != attemptId) {
            return DeviceDeletionChange.Rejected("stale_attempt")
        }
        val changed = task.copy(
            phase = DeviceDeletionPhase.RECONCILING,
            updatedAtMillis = now(),
        )
        save(activeAccount, snapshot, listOf(changed))
    }

    suspend fun confirmAlreadyAbsent(
        taskId: String,
        evidence: DeviceDeletionCatalogEvidence,
        sessionEpoch: Long,
    ): DeviceDeletionChange = mutex.withLock {
        val activeAccount = account() ?: return DeviceDeletionChange.Rejected("account_closed")
        val snapshot = load()
        val task = snapshot.firstOrNull { it.id == taskId }
            ?: return DeviceDeletionChange.Rejected("missing_task")
        // Absence can only close a task that is still QUEUED and not held by a card operation.
        // Such a task goes straight to DELETED without a send, and its block is cleared.
        if (
            task.phase != DeviceDeletionPhase.QUEUED ||
            task.block == DeviceDeletionBlock.CARD_OPERATION ||
            task.reconcile(evidence, sessionEpoch) != DeviceDeletionReconciliation.ABSENT
        ) {
            return DeviceDeletionChange.Rejected("absence_not_confirmed")
        }
        save(
            expectedAccount = activeAccount,
            all = snapshot,
            changes = listOf(
                task.copy(
                    phase = DeviceDeletionPhase.DELETED,
                    updatedAtMillis = now(),
                    block = null,
                )
            ),
        )
    }

    // expectedAccount is read here, outside the lock, so the account check inside
    // prepareCardDeletions only catches a switch between these two reads.
    suspend fun prepareCardDeletion(
        target: DeviceDeletionTarget,
        proofId: String,
        cardIds: List<String>,
        targetHasImportOwner: Boolean
    ): DeviceDeletionChange = prepareCardDeletions(
        intents = listOf(DeviceDeletionIntent(target, proofId, cardIds, targetHasImportOwner)),
        expectedAccount = account()
    )

    suspend fun prepareCardDeletions(
        intents: List<DeviceDeletionIntent>,
        expectedAccount: DeviceDeletionAccount?,
        homeRequest: DeviceDeletionHomeRequest? = null
    ): DeviceDeletionChange = mutex.withLock {
        val current = account.invoke()
        if (current == null) return@withLock DeviceDeletionChange.Rejected("account_closed")
        if (current != expectedAccount) return@withLock DeviceDeletionChange.Rejected("account_changed")
        // A home request is optional, but a supplied one must be valid before any intent is looked
        // at.
        if (homeRequest != null && !homeRequest.isValid()) {
            return@withLock DeviceDeletionChange.Rejected("invalid_home_request")
        }
        val existing = load()
        val changed = mutableListOf<DeviceDeletionTask>()
        for (intent in intents) {
            val (target, proofId, cardIds, targetHasImportOwner) = intent
            // Any malformed intent, including a blank card id, rejects the whole batch. Because
            // save runs only after the loop, nothing from earlier intents is written.
            if (!target.isValid() || proofId.isBlank() || cardIds.isEmpty() || cardIds.any(String::isBlank)) {
                return@withLock DeviceDeletionChange.Rejected("invalid_intent")
            }
            if (targetHasImportOwner) return@withLock DeviceDeletionChange.Rejected("import_owner")
            // Searching merge(existing, changed) lets a later intent in the same batch find a row
            // created or extended by an earlier intent on the same file.
            val owner = merge(existing, changed).firstOrNull { it.target.sameFile(target) && it.phase.occupiesFile }
            // When both the existing row and the request carry an API origin and they differ, the
            // batch is refused; a row without an origin accepts any request.
            if (owner != null && homeRequest != null && owner.homeApiOrigin != null &&
                owner.homeApiOrigin != homeRequest.apiOrigin
            ) {
                return@withLock DeviceDeletionChange.Rejected("home_environment_changed")
            }
            // An existing owner is reused only if its phase cannot have sent and it is not held by
            // a card operation. It must also be a CARD_TRASH row with the identical target and
            // proof id; anything else is deletion_owner.
            if (owner != null && (owner.phase.mayHaveSent || owner.block == DeviceDeletionBlock.CARD_OPERATION || owner.source != DeviceDeletionSource.CARD_TRASH || owner.target != target || owner.proofId != proofId)) {
                return@withLock DeviceDeletionChange.Rejected("deletion_owner")
            }
            val time = now.invoke()
            val task = when {
                // If every requested card is already listed, the owner is kept unchanged but is
                // still added to changed and saved again.
                owner != null && cardIds.all { id -> owner.cards.any { it.cardId == id } } -> owner
                // Appending before distinctBy keeps existing cards, and their states, ahead of new
                // ones: for owner cards [a] and request [a, b], the result is [a, b] with a
                // untouched and only b new.
                owner != null -> owner.copy(
                    cards = (owner.cards + cardIds.map(::DeviceDeletionCard)).distinctBy { it.cardId },
                    updatedAtMillis = time,
                    phase = DeviceDeletionPhase.AWAITING_TRASH
                )
                else -> DeviceDeletionTask(
                    id = newId.invoke(),
                    ownerFingerprint = current.ownerFingerprint,
                    accountGeneration = current.generation,
                    target = target,
                    source = DeviceDeletionSource.CARD_TRASH,
                    proofId = proofId,
                    cards = cardIds.distinct().map(::DeviceDeletionCard),
                    createdAtMillis = time,
                    updatedAtMillis = time,
                    confirmationVersion = if (homeRequest == null) 1 else 2,
                    homeRequestId = homeRequest?.id,
                    homeApiOrigin = homeRequest?.apiOrigin
                )
            }
            if (!task.isValid()) return@withLock DeviceDeletionChange.Rejected("invalid_task")
            // Drops any earlier entry for the same id so changed carries one copy per task, the
            // latest; merge would otherwise append duplicates.
            changed.removeAll { it.id == task.id }
            changed += task
        }
        save(current, existing, changed)
    }

    suspend fun cardTrashResult(
        cardId: String,
        confirmed: Boolean,
        expectedAccount: DeviceDeletionAccount? = account.invoke()
    ): DeviceDeletionChange = changeCards(cardId, expectedAccount = expectedAccount) {
        // A confirmed trash marks the card TRASHED and a refusal marks it REJECTED. sendOnce needs
        // at least one TRASHED card and no card in any other state before it proceeds.
        it.updateCard(cardId, if (confirmed) DeviceDeletionCardState.TRASHED else DeviceDeletionCardState.REJECTED, now.invoke())
    }

    // Marks the given cards as restoring on every file-occupying task that shares a file with them
    // (or matches one of the source keys), so in-flight deletions see the card operation.
    suspend fun barrierForCards(
        cardIds: Collection<String>,
        expectedAccount: DeviceDeletionAccount,
        rejectIfSending: Boolean,
        sourceKeys: Set<Pair<Int, String>> = emptySet(),
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        if (current != expectedAccount) return@withLock DeviceDeletionChange.Rejected("account_changed")
        val all = load()
        // Targets come from rows in any phase that list one of the cards, so a finished row still
        // points at its file.
        val target = all.filter { task -> task.cards.any { it.cardId in cardIds } }.map { it.target }
        val targets = all.filter { task ->
            task.phase.occupiesFile && (
                target.any { it.sameFile(task.target) } ||
                    (task.target.deviceType.apiValue to task.target.deviceFileKey) in sourceKeys
                )
        }
        // With rejectIfSending set, nothing is changed if any affected row may already have been
        // sent; those need reconciling first.
        if (rejectIfSending && targets.any { it.phase.mayHaveSent }) {
            return@withLock DeviceDeletionChange.Rejected("device_needs_reconciliation")
        }
        // Raising cancelGeneration makes a sendOnce scheduled with the old generation fail its
        // not_authorized check, and the CARD_OPERATION block stops new sends until it is cleared.
        val changes = targets.map { task ->
            task.copy(
                cards = task.cards.map {
                    if (it.cardId in cardIds) it.copy(state = DeviceDeletionCardState.RESTORING) else it
                },
                block = DeviceDeletionBlock.CARD_OPERATION,
                cancelGeneration = task.cancelGeneration + 1,
                updatedAtMillis = now(),
            )
        }
        save(current, all, changes)
    }

    // includeSourceHistory also changes file-occupying rows on the same file as a row holding the
    // card. Only the matching card becomes RESTORED. Rows that may have sent go to RECONCILING and
    // the rest are CANCELLED.
    suspend fun cardRestored(cardId: String, expectedAccount: DeviceDeletionAccount? = account()) =
        changeCards(cardId, expectedAccount, includeSourceHistory = true) { task ->
            task.copy(
                cards = task.cards.map {
                    if (it.cardId == cardId) it.copy(state = DeviceDeletionCardState.RESTORED) else it
                },
                phase = if (task.phase.mayHaveSent) DeviceDeletionPhase.RECONCILING else DeviceDeletionPhase.CANCELLED,
                block = DeviceDeletionBlock.CARD_OPERATION,
                cancelGeneration = task.cancelGeneration + 1,
                updatedAtMillis = now(),
            )
        }

    // Retires every file-occupying task of the given device. Tasks that may already have been
    // sent move to RECONCILING, the others are CANCELLED; all are blocked on identity and get a
    // new cancel generation.
    suspend fun invalidateDevice(
        type: DeviceType,
        mac: String,
        expectedAccount: DeviceDeletionAccount
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        if (current != expectedAccount) return@withLock DeviceDeletionChange.Rejected("account_changed")
        val all = load()
        // The MAC is compared ignoring case, so the same device matches however its address was
        // stored.
        val changed = all.filter {
            it.phase.occupiesFile &&
                it.target.deviceType == type &&
                it.target.deviceMac.equals(mac, ignoreCase = true)
        }.map {
            it.copy(
                phase = if (it.phase.mayHaveSent) {
                    DeviceDeletionPhase.RECONCILING
                } else {
                    DeviceDeletionPhase.CANCELLED
                },
                block = DeviceDeletionBlock.IDENTITY,
                cancelGeneration = it.cancelGeneration + 1,
                updatedAtMillis = now()
            )
        }
        save(current, all, changed)
    }

    // Repoints the tasks pinned to pinnedId at originalId. Refused while any of those tasks still
    // occupies a file or has not been deleted yet, since the proof copy is still needed then.
    suspend fun replaceRedundantProof(
        pinnedId: String,
        originalId: String,
        expectedAccount: DeviceDeletionAccount
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        if (current != expectedAccount) return@withLock DeviceDeletionChange.Rejected("account_changed")
        val all = load()
        // Rows in every phase are collected; with no matches, save is called with no changes, so
        // nothing is written and Applied(empty) is returned.
        val rows = all.filter { it.proofId == pinnedId }
        if (rows.any { it.phase.occupiesFile || it.phase == DeviceDeletionPhase.NOT_DELETED }) {
            return@withLock DeviceDeletionChange.Rejected("copy_still_needed")
        }
        save(current, all, rows.map { it.copy(proofId = originalId) })
    }

    // Re-queues NOT_DELETED tasks as fresh tasks, but only if every id is known, still belongs to the
    // current account generation, is not blocked by a card operation and no task occupies its file.
    suspend fun retryConfirmed(
        ids: Set<String>,
        expectedAccount: DeviceDeletionAccount,
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        // An empty id set is refused with the same account_changed reason as a switched account.
        if (current != expectedAccount || ids.isEmpty()) {
            return@withLock DeviceDeletionChange.Rejected("account_changed")
        }
        val all = load()
        val selected = all.filter { it.id in ids }
        // A size mismatch means some id is unknown, because ids is a set and ids within the loaded
        // rows are looked up directly.
        if (selected.size != ids.size || selected.any { task ->
                task.phase != DeviceDeletionPhase.NOT_DELETED
                    || task.block == DeviceDeletionBlock.CARD_OPERATION
                    || task.accountGeneration != current.generation
                    || selected.any { other -> other.id != task.id && other.target.sameFile(task.target) }
                    || all.any { holder ->
                        holder.phase.occupiesFile && holder.target.sameFile(task.target)
                    }
            }
        ) {
            return@withLock DeviceDeletionChange.Rejected("retry_not_authorized")
        }
        val retryNow = now()
        // Each retry gets a new id, so merge appends it and the old NOT_DELETED row stays:
        // retrying {t1} leaves t1 plus a new QUEUED row with generation 0 and no attempt.
        val changes = selected.map { old ->
            old.copy(
                id = newId(),
                createdAtMillis = retryNow,
                updatedAtMillis = retryNow,
                phase = DeviceDeletionPhase.QUEUED,
                block = null,
                cancelGeneration = 0,
                attemptId = null,
            )
        }
        save(current, all, changes)
    }

    suspend fun cancel(taskId: String): DeviceDeletionChange = mutex.withLock {
        // Only a present account is required here; the caller supplies no expected account to
        // compare.
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        val all = load()
        val task = all.firstOrNull { it.id == taskId } ?: return@withLock DeviceDeletionChange.Rejected("missing_task")
        // Once a task may have been sent, cancelling cannot stop it, so TooLate is returned.
        if (task.phase.mayHaveSent) return@withLock DeviceDeletionChange.TooLate
        if (!task.phase.occupiesFile) {
            // A row that no longer occupies its file is reported as Applied unchanged, and nothing
            // is written.
            return@withLock DeviceDeletionChange.Applied(listOf(task))
        }
        save(
            current,
            all,
            listOf(
                task.copy(
                    phase = DeviceDeletionPhase.CANCELLED,
                    cancelGeneration = task.cancelGeneration + 1,
                    updatedAtMillis = now(),
                )
            ),
        )
    }

    /**
     * Checks a queued deletion task against the current account, its card states
     * and any conflicting device, saves it as sending, hands it to [write] and
     * reports the outcome.
     */
    suspend fun sendOnce(
        taskId: String,
        expectedCancelGeneration: Long,
        gate: () -> DeviceDeletionSendGate,
        write: (DeviceDeletionTask) -> Boolean,
    ): DeviceDeletionChange = mutex.withLock {
        // Refuse every send while persistence is marked unsafe.
        if (persistenceUnsafe) {
            return DeviceDeletionChange.Rejected(reason = "persistence_unsafe")
        }
        // Each return here leaves sendOnce itself, and the mutex is released. The external write
        // later runs while the lock is still held, so other operations wait for it.
        val beforeAccount = account()
            ?: return DeviceDeletionChange.Rejected(reason = "account_closed")
        val before = load()
        val task = before.firstOrNull { it.id == taskId }
            ?: return DeviceDeletionChange.Rejected(reason = "missing_task")
        // A CARD_TRASH task is ready only when at least one card is TRASHED and every card is
        // TRASHED or REJECTED: [TRASHED, REJECTED] is ready, [REJECTED] and [TRASHED, RESTORING]
        // are not.
        val cardDeletionReady = if (
            task.source == DeviceDeletionSource.CARD_TRASH
        ) {
            task.cards.any { it.state == DeviceDeletionCardState.TRASHED } &&
                task.cards.all {
                    it.state == DeviceDeletionCardState.TRASHED ||
                        it.state == DeviceDeletionCardState.REJECTED
                }
        } else {
            true
        }
        // expectedCancelGeneration must equal the stored value, so a cancel, barrier or device
        // invalidation since scheduling stops the send.
        if (
            task.phase != DeviceDeletionPhase.QUEUED ||
            task.block == DeviceDeletionBlock.CARD_OPERATION ||
            task.cancelGeneration != expectedCancelGeneration ||
            task.accountGeneration != beforeAccount.generation ||
            !cardDeletionReady
        ) {
            return DeviceDeletionChange.Rejected(reason = "not_authorized")
        }
        // A row on the same device type and MAC (case ignored) in a phase that may have sent
        // blocks any new send to that device.
        val conflict = before.any {
            it.phase.mayHaveSent &&
                it.target.deviceType == task.target.deviceType &&
                it.target.deviceMac.equals(task.target.deviceMac, ignoreCase = true)
        }
        if (conflict) {
            return DeviceDeletionChange.Rejected(
                reason = "device_needs_reconciliation",
            )
        }
        val gateSnapshot = gate()
        // When the gate refuses, the row stays QUEUED but is saved with the gate's block, or
        // IDENTITY if the gate gave none. The save result is returned as is, so the caller sees
        // Applied with the blocked row.
        if (!permits(task, gateSnapshot, beforeAccount)) {
            val target = listOf(
                task.copy(
                    updatedAtMillis = now(),
                    block = gateSnapshot.block ?: DeviceDeletionBlock.IDENTITY,
                ),
            )
            val blocked = save(
                expectedAccount = beforeAccount,
                all = before,
                changes = target,
            )
            return blocked
        }
        // A fresh attempt id ties later markReconciling calls to this send. The scope cannot be
        // null here because permits returns false for a null scope.
        val sending = task.copy(
            updatedAtMillis = now(),
            phase = DeviceDeletionPhase.SENDING,
            block = null,
            attemptId = newId(),
            attemptSessionEpoch = requireNotNull(gateSnapshot.scope).sessionEpoch,
        )
        // SENDING is stored before the write. If the process stops during the write, the next
        // first load turns the row into RECONCILING instead of losing track of it.
        val persistedSend = save(
            expectedAccount = beforeAccount,
            all = before,
            changes = listOf(sending),
        )
        // A rejected save, for example after an account switch, ends the send without calling
        // write.
        if (persistedSend !is DeviceDeletionChange.Applied) return persistedSend

        // Recheck account, gate and scope after the SENDING mark and
        // immediately before the external write.
        val gateAgain = gate()
        if (
            beforeAccount != account() ||
            !permits(task, gateAgain, beforeAccount) ||
            gateAgain.scope != gateSnapshot.scope
        ) {
            // Saving a copy of the original task puts the row back into its earlier QUEUED state
            // with the new block. merge(before, sending) keeps the published list in step with the
            // stored SENDING row it replaces.
            return save(
                expectedAccount = beforeAccount,
                all = merge(before, listOf(sending)),
                changes = listOf(
                    task.copy(
                        updatedAtMillis = now(),
                        block = gateAgain.block ?: DeviceDeletionBlock.IDENTITY,
                    ),
                ),
            )
        }
        // A thrown exception counts as not accepted.
        val accepted = try {
            write(sending)
        } catch (e: Exception) {
            false
        }
        if (!accepted) {
            // A refused or failed write may still have reached the device, so the row moves to
            // RECONCILING with its attempt id kept instead of going back to QUEUED.
            return save(
                expectedAccount = beforeAccount,
                all = merge(before, listOf(sending)),
                changes = listOf(
                    sending.copy(
                        updatedAtMillis = now(),
                        phase = DeviceDeletionPhase.RECONCILING,
                    ),
                ),
            )
        }
        // An accepted write leaves the persisted task in SENDING.
        return persistedSend
    }

    /** True only when the gate is unblocked and its scope matches the current account and this task's device. */
    private fun permits(
        task: DeviceDeletionTask,
        gate: DeviceDeletionSendGate,
        current: DeviceDeletionAccount,
    ): Boolean {
        val scope = gate.scope ?: return false
        return gate.block == null &&
            scope.account == current &&
            scope.deviceType == task.target.deviceType &&
            scope.deviceMac.equals(task.target.deviceMac, ignoreCase = true)
    }

    suspend fun reconcile(
        taskId: String,
        evidence: DeviceDeletionCatalogEvidence,
        currentSessionEpoch: Long,
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        val all = load()
        val task = all.firstOrNull { it.id == taskId }
            ?: return@withLock DeviceDeletionChange.Rejected("missing_task")
        // Only rows that may have been sent are settled here; QUEUED rows use
        // confirmAlreadyAbsent.
        if (!task.phase.mayHaveSent) {
            return@withLock DeviceDeletionChange.Rejected("not_reconciling")
        }
        // ABSENT closes the task as DELETED and PRESENT as NOT_DELETED, both unblocked. CONFLICT
        // and INCONCLUSIVE keep it RECONCILING, blocked on IDENTITY or CATALOG, so it can be
        // reconciled again later.
        val changed = when (task.reconcile(evidence, currentSessionEpoch)) {
            DeviceDeletionReconciliation.ABSENT -> task.copy(phase = DeviceDeletionPhase.DELETED, block = null)
            DeviceDeletionReconciliation.PRESENT -> task.copy(phase = DeviceDeletionPhase.NOT_DELETED, block = null)
            DeviceDeletionReconciliation.CONFLICT -> task.copy(
                phase = DeviceDeletionPhase.RECONCILING,
                block = DeviceDeletionBlock.IDENTITY,
            )

            DeviceDeletionReconciliation.INCONCLUSIVE -> task.copy(
                phase = DeviceDeletionPhase.RECONCILING,
                block = DeviceDeletionBlock.CATALOG,
            )
        }.copy(updatedAtMillis = now())
        save(current, all, listOf(changed))
    }

    // Shared by cardTrashResult and cardRestored. change is applied to each selected row, and all
    // results are saved together.
    private suspend fun changeCards(
        cardId: String,
        expectedAccount: DeviceDeletionAccount?,
        includeSourceHistory: Boolean = false,
        change: (DeviceDeletionTask) -> DeviceDeletionTask,
    ): DeviceDeletionChange = mutex.withLock {
        val current = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        if (current != expectedAccount) {
            return@withLock DeviceDeletionChange.Rejected("account_changed")
        }
        val all = load()
        // Targets of rows in any phase that list the card; used only when includeSourceHistory is
        // set.
        val sources = all.filter { task -> task.cards.any { it.cardId == cardId } }.map { it.target }
        // File-occupying tasks holding the card, plus, when asked, those on the same file as a holder.
        val changes = all.filter { task ->
            task.phase.occupiesFile && (
                task.cards.any { it.cardId == cardId } ||
                    (includeSourceHistory && sources.any { it.sameFile(task.target) })
                )
        }.map(change)
        save(current, all, changes)
    }

    private suspend fun load(): List<DeviceDeletionTask> {
        val currentAccount = account()
        // A closed account clears the snapshot and forgets the initialised account, so the next
        // account's first load runs SENDING recovery.
        if (currentAccount == null) {
            _tasks.value = emptyList()
            initializedAccount = null
            return emptyList()
        }
        // On a switch, the old account's list is removed from the flow before the new rows are
        // read.
        if (initializedAccount != currentAccount) {
            _tasks.value = emptyList()
        }
        // A failed read or validation marks the persistence as unsafe so deletions stay locked.
        val read = try {
            val tasks = persistence.read(currentAccount.ownerFingerprint)
            // Any row that fails isValid or belongs to another owner fails the whole read and
            // locks deletions via the handler below.
            check(tasks.all { it.isValid() && it.ownerFingerprint == currentAccount.ownerFingerprint }) {
                "invalid deletion persistence"
            }
            tasks
        } catch (error: CancellationException) {
            DeviceDeletionLog.i("只读任务查询取消，未锁定删除")
            throw error
        } catch (error: Exception) {
            persistenceUnsafe = true
            DeviceDeletionLog.w("任务库读取或校验失败，锁定删除：${error.javaClass.simpleName}")
            throw error
        }
        val reconciled = mutableListOf<DeviceDeletionTask>()
        read.forEach { task ->
            val recovered = when {
                // Only on the first load for an account does a SENDING row have an unknown
                // outcome; later loads leave rows the current sendOnce is handling alone. The
                // branch order means an old-generation SENDING row also becomes RECONCILING.
                task.phase == DeviceDeletionPhase.SENDING &&
                        initializedAccount != currentAccount ->
                    task.copy(
                        updatedAtMillis = now(),
                        phase = DeviceDeletionPhase.RECONCILING,
                    )
                // Unsent file-occupying rows from an older account generation are cancelled and
                // blocked with ACCOUNT_CHANGED.
                task.accountGeneration != currentAccount.generation &&
                        task.phase.occupiesFile && !task.phase.mayHaveSent ->
                    task.copy(
                        updatedAtMillis = now(),
                        phase = DeviceDeletionPhase.CANCELLED,
                        block = DeviceDeletionBlock.ACCOUNT_CHANGED,
                    )
                else -> null
            }
            if (recovered != null) reconciled += recovered
        }
        // Only recovered rows are written; a failed write marks persistence unsafe and throws
        // before anything is published.
        if (reconciled.isNotEmpty()) persist(reconciled)
        // Throws if the account switched during the read or recovery write, so rows are never
        // published under the wrong account.
        check(account() == currentAccount) { "account changed while loading deletion tasks" }
        val merged = merge(read, reconciled)
        // Set only after a successful read and recovery, so a failed load repeats recovery next
        // time.
        initializedAccount = currentAccount
        _tasks.value = merged
        // Diagnostics keep entries only for ids still present. Recovered rows are then logged with
        // their state reason and every row as a snapshot.
        diagnostics.retain(merged.map(DeviceDeletionTask::id).toSet())
        reconciled.forEach { task ->
            diagnostics.record(
                task = task,
                reason = DeviceDeletionDiagnostics.stateReason(task),
                owner = currentAccount,
            )
        }
        merged.forEach { task ->
            diagnostics.record(
                task = task,
                reason = "history_unknown",
                snapshot = true,
                owner = currentAccount,
            )
        }
        return merged
    }

    private suspend fun save(
        expectedAccount: DeviceDeletionAccount,
        all: List<DeviceDeletionTask>,
        changes: List<DeviceDeletionTask>,
    ): DeviceDeletionChange {
        // A switch since load means nothing is written.
        if (account() != expectedAccount) return DeviceDeletionChange.Rejected("account_changed")
        // With no changes nothing is written, but the list is still republished and Applied(empty)
        // returned.
        if (changes.isNotEmpty()) persist(changes)
        // A switch during the write clears the published list and reports account_changed, even
        // though the rows were already stored.
        if (account() != expectedAccount) {
            _tasks.value = emptyList()
            return DeviceDeletionChange.Rejected("account_changed")
        }
        _tasks.value = merge(all, changes)
        changes.forEach { task -> recordDecision(task, DeviceDeletionDiagnostics.stateReason(task)) }
        return DeviceDeletionChange.Applied(changes)
    }

    // Replaces rows by id in place and appends rows with new ids: all [A, B] with changed [B', C]
    // gives [A, B', C]. If changed holds two entries with one new id, both are appended.
    private fun merge(
        all: List<DeviceDeletionTask>,
        changed: List<DeviceDeletionTask>,
    ): List<DeviceDeletionTask> {
        val byId = changed.associateBy(DeviceDeletionTask::id)
        return all.map { task -> byId[task.id] ?: task } +
            changed.filter { task -> all.none { it.id == task.id } }
    }
}
