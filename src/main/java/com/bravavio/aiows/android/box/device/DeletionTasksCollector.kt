/*
 * Turns each emission of deletion tasks plus a persistence-failure flag into page state. It
 * narrows the tasks to this page's device, stores them and the flag on the activity, re-renders
 * status and hands file-occupying tasks to the view model. It then either closes the page or
 * re-queries device space when newly deleted tasks appear while connected.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPhase
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPresentation
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlinx.coroutines.flow.FlowCollector

internal class DeletionTasksCollector(
    private val activity: DeviceFileManagerActivity,
) : FlowCollector<Pair<List<DeviceDeletionTask>, Boolean>> {

    override suspend fun emit(value: Pair<List<DeviceDeletionTask>, Boolean>) {
        val (tasks, failed) = value
        // Only tasks of the device shown on this page, the latest one per device file.
        activity.visibleDeletionTasks = tasks
            .filter { task ->
                task.target.deviceType == activity.viewModel.pageScope?.deviceType &&
                    task.target.deviceMac.equals(activity.viewModel.pageScope?.normalizedMac, ignoreCase = true)
            }
            .groupBy { it.target.deviceFileKey }
            .values
            .map { group -> group.maxBy { it.updatedAtMillis } }
        activity.deletionStorageFailed = failed
        activity.renderDeletionStatus()
        activity.viewModel.setDeletionTasks(activity.visibleDeletionTasks.filter { it.phase.occupiesFile })
        if (!activity.isFinishing && activity.currentPageScopeMatches() &&
            DeviceDeletionPresentation.shouldCloseTaskPage(
                activity.visibleDeletionTasks,
                activity.deletionTaskIdsOnEntry,
                failed,
            )
        ) {
            ToastHelper.showMessage(activity, R.string.card_source_deleted)
            activity.finish()
            // Returning here skips the space query and leaves displayedDeletedIds unchanged.
            return
        }
        val deletedIds = activity.visibleDeletionTasks
            .filter { it.phase == DeviceDeletionPhase.DELETED }
            .map { it.id }
            .toSet()
        // With displayed {a} and deleted {a, b}, b is new and one space query runs; an unchanged
        // set runs none.
        if ((deletedIds - activity.displayedDeletedIds).isNotEmpty() && activity.viewModel.isPageConnected()) {
            activity.queryDeviceSpaceWithFallback()
        }
        // The set is stored even when disconnected, so deletions first seen offline do not trigger
        // a query later.
        activity.displayedDeletedIds = deletedIds
    }
}
