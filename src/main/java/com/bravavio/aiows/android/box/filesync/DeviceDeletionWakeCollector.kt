package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.flow.FlowCollector

/** Wakes deletions whenever an import leaves the running state. */
internal class DeviceDeletionWakeCollector(
    private val coordinator: DeviceDeletionCoordinator,
) : FlowCollector<ImportTask?> {
    override suspend fun emit(value: ImportTask?) {
        // A null task counts as not running, so clearing the import also wakes deletions, as does
        // any non-running phase.
        if (value?.phase != ImportTaskPhase.RUNNING) coordinator.wakeUp()
    }
}
