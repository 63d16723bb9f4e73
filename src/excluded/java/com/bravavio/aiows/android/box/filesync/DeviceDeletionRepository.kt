package com.bravavio.aiows.android.box.filesync

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceDeletionRepository(
    private val persistence: DeviceDeletionPersistence,
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val diagnostics: DeviceDeletionDiagnostics = DeviceDeletionDiagnostics(),
) {
    private var initializedAccount: DeviceDeletionAccount? = null

    // Read outside the mutex, so writes must be visible across threads.
    @Volatile
    var persistenceUnsafe: Boolean = false
        private set

    private val mutex = Mutex()
    private val _tasks = MutableStateFlow<List<DeviceDeletionTask>>(emptyList())
    val tasks: StateFlow<List<DeviceDeletionTask>> = _tasks.asStateFlow()

    // "no" only when the phase cannot have sent and no attempt id exists; otherwise the outcome is
    // uncertain.
    fun recordDecision(task: DeviceDeletionTask, reason: String, sent: String = if (!task.phase.mayHaveSent && task.attemptId == null) "no" else "unknown") {
        // Diagnostics failures are swallowed so recording can never break the persistence or
        // preparation path.
        runCatching {
            val currentAccount = account()
            // Only record diagnostics for tasks that belong to the current account.
            if (currentAccount?.ownerFingerprint == task.ownerFingerprint) {
                diagnostics.record(task, reason, sent, account = currentAccount)
            }
        }
    }

    private suspend fun persist(changes: List<DeviceDeletionTask>) {
        try {
            persistence.save(changes)
        } catch (e: Exception) {
            // Flagged before rethrowing so callers see storage as unreliable even if they swallow
            // the exception.
            persistenceUnsafe = true
            changes.forEach { task -> recordDecision(task, "storage_failed") }
            DeviceDeletionLog.w("任务库写入失败，锁定删除：${e.javaClass.simpleName}")
            throw e
        }
    }

    suspend fun refresh(): List<DeviceDeletionTask> = mutex.withLock { load() }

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
        val account = account() ?: return@withLock DeviceDeletionChange.Rejected("account_closed")
        // The current account must match the caller's, CARD_TRASH is never accepted, and an empty
        // list is rejected.
        if (expectedAccount != account || source == DeviceDeletionSource.CARD_TRASH || targets.isEmpty()) {
            return@withLock DeviceDeletionChange.Rejected("invalid_intent")
        }
        // Duplicate file keys within one batch reject the whole batch instead of being silently
        // merged, so each file gets exactly one task.
        val distinctTargets = targets.distinctBy { it.first.deviceFileKey }
        if (distinctTargets.size != targets.size) return@withLock DeviceDeletionChange.Rejected("invalid_intent")
        // Every target is validated before any task is built, so one bad entry rejects the whole
        // batch.
        for ((target, proofId) in targets) {
            if (!target.isValid()) return@withLock DeviceDeletionChange.Rejected("invalid_intent")
            if (source == DeviceDeletionSource.AFTER_IMPORT && proofId.isNullOrBlank()) {
                return@withLock DeviceDeletionChange.Rejected("invalid_intent")
            }
        }
        val all = load()
        // Any existing task whose phase still occupies the same file blocks the batch with
        // "deletion_owner".
        if (all.any { existing -> existing.phase.occupiesFile && targets.any { (target, _) -> existing.target.sameFile(target) } }) {
            return@withLock DeviceDeletionChange.Rejected("deletion_owner")
        }
        // One timestamp is shared by all tasks in the batch.
        val timestamp = now()
        val records = targets.map { (target, proofId) ->
            DeviceDeletionTask(
                taskId = newId(),
                ownerFingerprint = account.ownerFingerprint,
                accountGeneration = account.generation,
                target = target,
                source = source,
                importProofId = proofId,
                filenames = emptyList(),
                createdAt = timestamp,
                updatedAt = timestamp,
                phase = DeviceDeletionPhase.QUEUED,
            )
        }
        save(account, all, records)
    }

}
