/*
 * Refreshes the deletion presentation once, then feeds the combined tasks, connection state and
 * persistence-failure flag to DeletionTasksCollector until cancelled.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import kotlinx.coroutines.flow.combine

internal suspend fun observeDeletionTasks(
    coordinator: DeviceDeletionCoordinator,
    activity: DeviceFileManagerActivity,
) {
    coordinator.refreshPresentation()
    combine(
        coordinator.repository.tasks,
        activity.bleDeviceManager.connectionState,
        coordinator.persistenceFailed,
    ) { tasks, _, failed -> tasks to failed }
        .collect(DeletionTasksCollector(activity))
}
