package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores each emitted list of deletion tasks on [TrashActivity] and re-renders it.
 */
internal class DeletionTaskCollector(
    private val activity: TrashActivity
) : FlowCollector<List<DeviceDeletionTask>> {
    override suspend fun emit(value: List<DeviceDeletionTask>) {
        // Assign before render() so anything that reads deletionTasks while rendering sees this
        // emission.
        activity.deletionTasks = value
        activity.render()
    }
}
