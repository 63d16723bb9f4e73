/*
 * Each emission carries the deletion tasks plus a source-blocked flag and becomes the summary
 * bar's title, subtitle and unknown marker, followed by refreshes of dependent home views. The
 * blocked flag overrides both texts, while the filtered task list drives the count and the primary
 * label.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator
import com.bravavio.aiows.android.box.filesync.DeviceDeletionPresentation
import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask
import com.bravavio.aiows.android.common.localization.AppLocaleResolver

import kotlinx.coroutines.flow.FlowCollector

/**
 * Renders the home task summary bar from the deletion tasks that still occupy a file and whose result
 * feedback has not been claimed, then refreshes the review banner and the device file review count.
 */
internal class DeletionSummaryCollector(
    private val fragment: HomeFragment,
    private val deletion: DeviceDeletionCoordinator
) : FlowCollector<Pair<List<DeviceDeletionTask>, Boolean>> {
    override suspend fun emit(value: Pair<List<DeviceDeletionTask>, Boolean>) {
        val (rawTasks, blocked) = value
        // Tasks whose phase no longer occupies a file, or whose result feedback was already
        // claimed, drop out, so the count and primary label cover only tasks the bar should still
        // report.
        val tasks = rawTasks.filter { it.phase.occupiesFile && !deletion.resultFeedbackClaimed(it.id) }
        val primary = DeviceDeletionPresentation.primary(tasks)
        fragment.mBinding.homeTaskSummaryBar.renderDeletion(
            title = when {
                // The blocked branch is checked first, so the source-blocked texts show even when
                // no tasks remain after filtering.
                blocked -> fragment.getString(R.string.card_source_blocked)
                tasks.isEmpty() -> null
                else -> AppLocaleResolver.quantityString(
                    fragment.requireContext(),
                    R.plurals.card_source_tasks_count,
                    tasks.size,
                    tasks.size
                )
            },
            subtitle = when {
                blocked -> fragment.getString(R.string.card_source_storage_failed)
                // The label's second argument is true only while the control link is ready and the
                // current device's address matches the primary task's target MAC, compared
                // ignoring case.
                primary != null -> fragment.getString(
                    DeviceDeletionPresentation.label(
                        primary,
                        fragment.bleDeviceManager.isControlLinkReady() &&
                            fragment.bleDeviceManager.getCurrentDevice()?.device?.address
                                .equals(primary.target.deviceMac, ignoreCase = true)
                    )
                )

                else -> ""
            },
            unknown = tasks.any { it.phase.mayHaveSent }
        )
        fragment.longRecordingReviews?.refreshBannerLayout()
        fragment.refreshDeviceFileReviewCount()
    }
}
