/*
 * Binds the coordinator's context and a read-only flag so that a deletion task can be checked
 * through HomeDeletePermits.mayObserveOriginal.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.home.multiselect.HomeDeletePermits

internal class DeletePermitCheck(
    private val coordinator: DeviceDeletionCoordinator,
    private val readOnly: Boolean,
) {
    suspend operator fun invoke(task: DeviceDeletionTask): Boolean =
        HomeDeletePermits.mayObserveOriginal(coordinator.context, task, readOnly)
}
