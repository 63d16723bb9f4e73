package com.bravavio.aiows.android.home.view

import kotlin.coroutines.cancellation.CancellationException

/**
 * Number of on-device files still awaiting review, or `null` when
 * [com.bravavio.aiows.android.box.filesync.FileSyncCoordinator] fails to report a count. Any
 * failure other than cancellation is swallowed and turned into `null`.
 */
internal suspend fun HomeFragment.countDeviceFileReviews(): Int? =
    runCatching { recordingManager.fileSyncCoordinator.countDeviceFilesForReview() }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
