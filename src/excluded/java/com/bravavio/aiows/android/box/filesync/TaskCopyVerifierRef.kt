/*
 * Wraps the coordinator's task-copy check as a suspend predicate over deletion tasks.
 */
package com.bravavio.aiows.android.box.filesync

private class TaskCopyVerifierRef(
    private val coordinator: DeviceDeletionCoordinator
) : suspend (DeviceDeletionTask) -> Boolean {
    override suspend fun invoke(task: DeviceDeletionTask): Boolean = coordinator.verifyTaskCopy(task)
}
