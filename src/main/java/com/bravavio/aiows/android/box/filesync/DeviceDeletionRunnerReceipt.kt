/*
 * Runs one guarded send of a deletion task, with its outputs written into Ref holders that the
 * caller shares. It checks the card state, then the port preflight, then the copy for AFTER_IMPORT
 * tasks, and stops at the first step that sets a block. Then repository.sendOnce runs the write
 * with the task's cancel generation and a gate that turns a scope mismatch into an IDENTITY block.
 * The callback records the current task and whether the write was accepted.
 */
package com.bravavio.aiows.android.box.filesync

import kotlin.jvm.internal.Ref

internal class DeviceDeletionRunnerReceipt(
    private val authorizationBlock: Ref.ObjectRef<DeviceDeletionBlock?>,
    private val runner: DeviceDeletionRunner,
    private val task: Ref.ObjectRef<DeviceDeletionTask>,
    private val port: DeviceDeletionPort,
    private val sending: Ref.ObjectRef<DeviceDeletionTask?>,
    private val writeAccepted: Ref.BooleanRef,
    private val scope: DeviceDeletionSendScope,
) {
    suspend operator fun invoke(function: () -> Boolean): Boolean {
        // Each step overwrites authorizationBlock, so a non-null value tells the caller which
        // check stopped the send.
        authorizationBlock.element = runner.verifyCardState(task.element.id)
        if (authorizationBlock.element != null) return false
        authorizationBlock.element = port.preflight()
        if (authorizationBlock.element != null) return false
        if (
            task.element.source == DeviceDeletionSource.AFTER_IMPORT &&
            !runner.verifyCopy(task.element)
        ) {
            authorizationBlock.element = DeviceDeletionBlock.COPY
            return false
        }
        val change = runner.repository.sendOnce(
            taskId = task.element.id,
            expectedCancelGeneration = task.element.cancelGeneration,
            gate = {
                val gate = port.gate()
                if (gate.scope == scope) {
                    gate
                } else {
                    gate.copy(block = DeviceDeletionBlock.IDENTITY)
                }
            },
        ) { current ->
            sending.element = current
            function().also { writeAccepted.element = it }
        }
        // The send counts only when sendOnce applied the change and the callback stored a task and
        // an accepted write.
        return change is DeviceDeletionChange.Applied &&
            sending.element != null &&
            writeAccepted.element
    }
}
