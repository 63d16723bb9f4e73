package com.bravavio.aiows.android.box.device

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun countReviewFiles(activity: DeviceSettingsActivity): Int? {
    // Any failure of the count other than cancellation becomes null, so callers cannot tell an error from a missing count.
    return runCatching { activity.fileSyncCoordinator.countDeviceFilesForReview() }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
}
