package com.bravavio.aiows.android.box.device

internal suspend fun countReviewFiles(activity: DeviceSettingsActivity): Int? {
    // Any failure of the count becomes null, so callers cannot tell an error from a missing count.
    return runCatching { activity.fileSyncCoordinator.countDeviceFilesForReview() }
        .getOrNull()
}
