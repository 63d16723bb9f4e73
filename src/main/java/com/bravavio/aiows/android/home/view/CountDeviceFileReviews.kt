package com.bravavio.aiows.android.home.view

/**
 * Number of on-device files still awaiting review, or `null` when
 * [com.bravavio.aiows.android.box.filesync.FileSyncCoordinator] fails to report a count. Any
 * failure is swallowed and turned into `null`.
 */
internal suspend fun HomeFragment.countDeviceFileReviews(): Int? =
    runCatching { recordingManager.fileSyncCoordinator.countDeviceFilesForReview() }.getOrNull()
