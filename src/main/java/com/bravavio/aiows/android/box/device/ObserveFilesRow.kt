package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.combine

/**
 * Suspends until cancelled. combine waits until both flows have emitted, then redraws the files
 * row and review count on each change.
 */
internal suspend fun DeviceSettingsActivity.observeFilesRow() {
    // Only the change signal matters, so the combined value is Unit.
    combine(importTaskRepository.task, importTaskRepository.activeIdentity) { _, _ -> }
        .collect {
            renderFilesRow(activeDeviceSpace())
            refreshReviewCount()
        }
}
