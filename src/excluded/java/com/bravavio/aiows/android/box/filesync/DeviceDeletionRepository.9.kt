package com.bravavio.aiows.android.box.filesync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows the final part of the DeviceDeletionRepository class: loading the
// persisted deletion tasks, saving decided changes, and merging the two lists.
// Members used here that are declared in other parts:
//   fun recordDecision(task: DeviceDeletionTask, reason: String, detail: String? = null)
//   suspend fun persist(changes: List<DeviceDeletionTask>)
internal class DeviceDeletionRepository(
    private val persistence: DeviceDeletionPersistence,
    private val account: () -> DeviceDeletionAccount?,
    private val now: () -> Long,
    private val diagnostics: DeviceDeletionDiagnostics,
) {
    private val _tasks = MutableStateFlow<List<DeviceDeletionTask>>(emptyList())
    private var initializedAccount: DeviceDeletionAccount? = null
    @Volatile
    private var persistenceUnsafe = false

    private suspend fun load(): List<DeviceDeletionTask> {
        val currentAccount = account()
        if (currentAccount == null) {
            _tasks.value = emptyList()
            initializedAccount = null
            return emptyList()
        }
        // Clearing first keeps the previous account's tasks out of view while loading, or if the
        // read fails.
        if (initializedAccount != currentAccount) {
            _tasks.value = emptyList()
        }
        // A failed read or validation marks the persistence as unsafe so deletions stay locked.
        val read = try {
            val tasks = persistence.read(currentAccount.ownerFingerprint)
            // A single task with another owner fingerprint rejects the whole read.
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
                // Only on the first load for this account: a task left in SENDING may already have
                // reached the device, so it is reconciled rather than sent again.
                task.phase == DeviceDeletionPhase.SENDING &&
                        initializedAccount != currentAccount ->
                    task.copy(
                        updatedAt = now(),
                        phase = DeviceDeletionPhase.RECONCILING,
                    )
                // Tasks from an older account generation that hold a file but cannot have sent
                // anything are cancelled with ACCOUNT_CHANGED.
                task.accountGeneration != currentAccount.generation &&
                        task.phase.occupiesFile && !task.phase.mayHaveSent ->
                    task.copy(
                        updatedAt = now(),
                        phase = DeviceDeletionPhase.CANCELLED,
                        block = DeviceDeletionBlock.ACCOUNT_CHANGED,
                    )
                else -> null
            }
            if (recovered != null) reconciled += recovered
        }
        if (reconciled.isNotEmpty()) persist(reconciled)
        // If the account switched during persist, throwing keeps _tasks and initializedAccount
        // from taking on the old account's tasks.
        check(account() == currentAccount) { "account changed while loading deletion tasks" }
        val merged = merge(read, reconciled)
        initializedAccount = currentAccount
        _tasks.value = merged
        diagnostics.retain(merged.map(DeviceDeletionTask::id).toSet())
        reconciled.forEach { task ->
            diagnostics.record(
                task = task,
                reason = DeviceDeletionDiagnostics.stateReason(task),
                account = currentAccount,
            )
        }
        merged.forEach { task ->
            diagnostics.record(
                task = task,
                reason = "history_unknown",
                suppressDuplicate = true,
                account = currentAccount,
            )
        }
        return merged
    }

    private suspend fun save(
        expectedAccount: DeviceDeletionAccount,
        all: List<DeviceDeletionTask>,
        changes: List<DeviceDeletionTask>,
    ): DeviceDeletionChange {
        if (account() != expectedAccount) return DeviceDeletionChange.Rejected("account_changed")
        if (changes.isNotEmpty()) persist(changes)
        // The write went through but the account changed meanwhile, so the in-memory list is
        // cleared rather than left showing the previous account's tasks.
        if (account() != expectedAccount) {
            _tasks.value = emptyList()
            return DeviceDeletionChange.Rejected("account_changed")
        }
        _tasks.value = merge(all, changes)
        changes.forEach { task -> recordDecision(task, DeviceDeletionDiagnostics.stateReason(task)) }
        return DeviceDeletionChange.Applied(changes)
    }

    private fun merge(
        all: List<DeviceDeletionTask>,
        changed: List<DeviceDeletionTask>,
    ): List<DeviceDeletionTask> {
        val byId = changed.associateBy(DeviceDeletionTask::id)
        // Changed tasks replace same-id entries in place, and unknown ids are appended, e.g. all
        // [a, b] with changed [b', c] gives [a, b', c].
        return all.map { task -> byId[task.id] ?: task } +
            changed.filter { task -> all.none { it.id == task.id } }
    }

}
