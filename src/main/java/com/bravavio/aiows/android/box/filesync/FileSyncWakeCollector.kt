/*
 * Collects a Boolean flow and wakes the coordinator's deletion coordinator on each true value;
 * false values are ignored.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.flow.FlowCollector

internal class FileSyncWakeCollector(
    private val coordinator: FileSyncCoordinator
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) coordinator.deletionCoordinator.wakeUp()
    }
}
