/*
 * Pairs the deletion tasks with the source-blocked flag, the same Pair shape that
 * DeletionSummaryCollector receives.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.ConnectionState
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask

private fun pairDeletionTasksWithFlag(
    tasks: List<DeviceDeletionTask>,
    connection: ConnectionState,
    sourceBlocked: Boolean,
    deletionRetryAvailableAt: Long,
): Pair<List<DeviceDeletionTask>, Boolean> = tasks to sourceBlocked
