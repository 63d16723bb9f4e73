/*
 * Returns the given deletion tasks paired with helloCompleted, with no filtering or reordering of
 * the list.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask

internal fun combineDeletionTasks(
    tasks: List<DeviceDeletionTask>,
    connectionState: ConnectionState,
    helloCompleted: Boolean,
): Pair<List<DeviceDeletionTask>, Boolean> {
    return tasks to helloCompleted
}
