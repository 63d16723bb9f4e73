/*
 * Deletes files from a connected device one task at a time, within the single scope reported by
 * the port's gate. A run takes the repository's file-occupying tasks for that device and orders
 * them. For each task it re-reads the task, checks card state and the local copy, asks the gate
 * and preflight for a device block, and reads the catalog. It then either confirms the file is
 * already absent, blocks the task, or sends one delete and reconciles against a fresh catalog. A
 * mutex keeps whole rounds from overlapping, and any device-level problem or any send not
 * confirmed as deleted ends the round.
 */
package com.bravavio.aiows.android.box.filesync

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 单作用域删除编排器。
 *
 * 固定入口为 gate -> preflight -> catalog。
 */
class DeviceDeletionRunner(
    internal val repository: DeviceDeletionRepository,
    internal val verifyCardState: suspend (fileId: String) -> DeviceDeletionBlock?,
    internal val verifyCopy: suspend (DeviceDeletionTask) -> Boolean,
) {
    /**
     * Held for the whole of run, so a second caller suspends until the current round has returned,
     * including through any of its early returns.
     */
    private val serial = Mutex()

    /**
     * @param readOnly 为 true 时仅做目录核对，绝不发送删除指令
     * @param canObserve 任务是否可被本轮处理
     */
    suspend fun run(
        port: DeviceDeletionPort,
        readOnly: Boolean = false,
        canObserve: suspend (DeviceDeletionTask) -> Boolean = { true },
    ) {
        serial.withLock {
            // With no scope, every file-occupying task in the repository is recorded as offline,
            // whatever device it targets, and nothing is sent.
            val scope = port.gate().scope ?: run {
                repository.tasks.value
                    .filter { it.phase.occupiesFile }
                    .forEach { task ->
                        repository.recordDecision(task, "offline")
                    }
                DeviceDeletionLog.i("本轮跳过：没有可用的发送作用域（设备未连接或已切换）")
                return
            }
            // The snapshot only fixes the order, oldest createdAtMillis first with the lowercased
            // file name breaking ties; each task is re-read before it is acted on.
            val work = repository.refresh()
                .filter { task ->
                    task.phase.occupiesFile &&
                        task.target.deviceType == scope.deviceType &&
                        task.target.deviceMac.equals(scope.deviceMac, ignoreCase = true) &&
                        canObserve(task)
                }
                .sortedWith(
                    compareBy<DeviceDeletionTask> { it.createdAtMillis }
                        .thenBy { it.target.wireName.lowercase() },
                )
            DeviceDeletionLog.i("开始本轮删除：待处理 ${work.size} 个任务, readOnly=$readOnly")
            for (seed in work) {
                // Re-reading by id picks up changes made since the snapshot; a task removed in the
                // meantime is skipped.
                val task = repository.refresh().firstOrNull { it.id == seed.id } ?: continue
                if (!task.phase.occupiesFile || !canObserve(task)) continue
                // A manual task that cannot yet have been sent is cancelled here rather than
                // processed; once mayHaveSent holds, it is handled like any other task.
                if (task.source == DeviceDeletionSource.MANUAL &&
                    !task.phase.mayHaveSent
                ) {
                    repository.cancel(task.id)
                    continue
                }
                port.beginTarget(task.target)
                // Tasks that may already have been sent, and every task in read-only mode, skip
                // the card and copy checks, because no new delete is issued for them in this
                // round.
                val actionable = if (task.phase.mayHaveSent || readOnly) {
                    task
                } else {
                    // 待移入回收站的任务先核对卡片状态。
                    if (task.phase == DeviceDeletionPhase.AWAITING_TRASH) {
                        val cardBlock = verifyCardState(task.id)
                        if (cardBlock != null) {
                            DeviceDeletionLog.w(
                                "阻塞(卡片状态) block=$cardBlock " +
                                    "file=${DeviceDeletionLog.token(task.target)}",
                            )
                            repository.setBlock(task.id, cardBlock)
                            continue
                        }
                    }
                    // 本地副本核对：重读任务，QUEUED 任务的副本缺失时阻塞。
                    val current = repository.refresh()
                        .firstOrNull { it.id == task.id } ?: continue
                    // Only a task that still reads back as QUEUED and has no CARD_OPERATION block
                    // goes on; any other state is skipped without a new block, so the task stays
                    // pending for a later round.
                    if (current.phase != DeviceDeletionPhase.QUEUED ||
                        current.block == DeviceDeletionBlock.CARD_OPERATION
                    ) {
                        DeviceDeletionLog.i(
                            "跳过：phase=${current.phase} block=${current.block} " +
                                "file=${DeviceDeletionLog.token(current.target)}",
                        )
                        continue
                    }
                    if (!verifyCopy(current)) {
                        DeviceDeletionLog.w(
                            "阻塞(本地副本缺失) file=${DeviceDeletionLog.token(current.target)}",
                        )
                        repository.setBlock(current.id, DeviceDeletionBlock.COPY)
                        continue
                    }
                    current
                }
                // The gate is asked again just before the catalog read; preflight runs only when
                // the gate reports no block, so a gate block takes precedence.
                val gate = port.gate()
                val preflight = gate.block ?: port.preflight()
                // A device-level block is stored on the current task and ends the whole round,
                // whereas card, copy and catalog blocks only move on to the next task.
                if (preflight != null) {
                    DeviceDeletionLog.w(
                        "阻塞(设备态) block=$preflight " +
                            "file=${DeviceDeletionLog.token(actionable.target)}，本轮中止",
                    )
                    repository.setBlock(actionable.id, preflight)
                    return
                }
                val observation = port.catalog(actionable.target)
                // If the scope no longer equals the one this round started with, the catalog
                // result is not used and the round stops.
                if (port.gate().scope != scope) {
                    repository.recordDecision(actionable, "device_changed")
                    return
                }
                if (!actionable.phase.mayHaveSent) {
                    if (readOnly) {
                        // 只读：不发送删除
                        repository.recordDecision(actionable, "read_only")
                        continue
                    }
                    // A null catalog gives a null reconciliation, which falls through to the
                    // CATALOG block below; CONFLICT maps to IDENTITY instead.
                    val reconciliation = observation?.let {
                        actionable.reconcile(it, scope.sessionEpoch)
                    }
                    if (reconciliation == DeviceDeletionReconciliation.ABSENT) {
                        DeviceDeletionLog.i(
                            "设备上已不存在，直接确认 " +
                                "file=${DeviceDeletionLog.token(actionable.target)}",
                        )
                        // The observation is non-null here, because a non-null reconciliation can
                        // only come from it.
                        repository.confirmAlreadyAbsent(
                            actionable.id,
                            requireNotNull(observation),
                            scope.sessionEpoch,
                        )
                        continue
                    }
                    if (reconciliation != DeviceDeletionReconciliation.PRESENT) {
                        val block = if (reconciliation == DeviceDeletionReconciliation.CONFLICT) {
                            DeviceDeletionBlock.IDENTITY
                        } else {
                            DeviceDeletionBlock.CATALOG
                        }
                        DeviceDeletionLog.w(
                            "阻塞(目录核对) result=$reconciliation block=$block " +
                                "file=${DeviceDeletionLog.token(actionable.target)}",
                        )
                        repository.setBlock(actionable.id, block)
                        continue
                    }
                    // The receipt's authorization checks card state, preflight and copy again and
                    // sends once through the repository; sending stays null unless the write ran.
                    val authorizationBlock = Ref.ObjectRef<DeviceDeletionBlock?>()
                    val sendingTask = Ref.ObjectRef<DeviceDeletionTask>().apply { element = actionable }
                    val sending = Ref.ObjectRef<DeviceDeletionTask?>()
                    val writeAccepted = Ref.BooleanRef()
                    val receipt = port.send(
                        actionable.target,
                        DeviceDeletionRunnerReceipt(authorizationBlock, this, sendingTask, port, sending, writeAccepted, scope)::invoke,
                    )
                    val accepted = writeAccepted.element
                    val sendBlock = authorizationBlock.element
                    val completed = sending.element
                    // The block reason falls back from the callback's own block to the current
                    // gate block and then to AUTHORIZATION, so an unsent task is always blocked
                    // with some reason.
                    if (completed == null) {
                        val block = sendBlock ?: port.gate().block
                            ?: DeviceDeletionBlock.AUTHORIZATION
                        DeviceDeletionLog.w(
                            "未发出(最终授权失败) block=$block " +
                                "file=${DeviceDeletionLog.token(actionable.target)}",
                        )
                        repository.setBlock(actionable.id, block)
                        continue
                    }
                    val status = when (receipt) {
                        DeviceDeletionReceipt.ACKNOWLEDGED -> "acknowledged"
                        DeviceDeletionReceipt.REJECTED -> "device_rejected"
                        DeviceDeletionReceipt.UNKNOWN -> "result_unknown"
                        DeviceDeletionReceipt.NOT_SENT -> "not_sent"
                    }
                    // REJECTED counts as sent because the device answered; only UNKNOWN leaves
                    // that question open.
                    val sentState = when (receipt) {
                        DeviceDeletionReceipt.ACKNOWLEDGED,
                        DeviceDeletionReceipt.REJECTED -> "yes"
                        DeviceDeletionReceipt.UNKNOWN -> "unknown"
                        DeviceDeletionReceipt.NOT_SENT -> "no"
                    }
                    repository.recordDecision(completed, status, sentState)
                    DeviceDeletionLog.i(
                        "删除请求返回 file=${DeviceDeletionLog.token(actionable.target)} " +
                            "receipt=$receipt accepted=$accepted",
                    )
                    // The completed task must carry an attemptId; requireNotNull throws
                    // IllegalArgumentException otherwise, and that exception leaves run with the
                    // mutex released.
                    repository.markReconciling(
                        completed.id,
                        requireNotNull(completed.attemptId),
                    )
                    // 发送后再次核对设备与目录；仅在确认已删除时继续下一个任务。
                    if (port.gate().scope != scope || port.gate().block != null) {
                        repository.recordDecision(completed, "device_changed", "unknown")
                        return
                    }
                    val latestCatalog = port.catalog(actionable.target)
                    if (latestCatalog != null) {
                        repository.reconcile(
                            actionable.id,
                            latestCatalog,
                            scope.sessionEpoch,
                        )
                    } else {
                        repository.recordDecision(completed, "catalog_incomplete", "unknown")
                    }
                    // The task is re-read so that its phase reflects whatever reconcile has just
                    // stored.
                    val settled = repository.refresh()
                        .firstOrNull { it.id == actionable.id }
                    // Only an acknowledged delete that the repository now shows as DELETED lets
                    // the loop continue; a rejection, an unknown or unsent receipt, or any other
                    // phase ends the round.
                    if (receipt != DeviceDeletionReceipt.ACKNOWLEDGED ||
                        settled?.phase != DeviceDeletionPhase.DELETED
                    ) return
                } else {
                    // 可能已发送的任务：只做目录核对，随后结束本轮。
                    if (observation == null) {
                        repository.recordDecision(actionable, "catalog_incomplete")
                        return
                    }
                    repository.reconcile(
                        actionable.id,
                        observation,
                        scope.sessionEpoch,
                    )
                    return
                }
            }
        }
    }
}
