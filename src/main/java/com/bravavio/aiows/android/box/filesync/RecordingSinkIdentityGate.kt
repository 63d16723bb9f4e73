/*
 * Treats an identity as current only when the repository snapshot holds a RUNNING task and the
 * identity is the same attempt as one built from the snapshot's account epoch and task.
 */
package com.bravavio.aiows.android.box.filesync

internal class RecordingSinkIdentityGate(
    private val coordinator: FileSyncCoordinator
) : ImportTaskIdentityGate {

    override suspend fun isCurrent(identity: ImportTaskIdentity): Boolean {
        val envelope = coordinator.importTaskRepository.snapshot()
        val task = envelope?.task
        return task != null &&
            task.phase == ImportTaskPhase.RUNNING &&
            identity.sameAttempt(ImportTaskIdentity.of(envelope.accountEpoch, task))
    }
}
