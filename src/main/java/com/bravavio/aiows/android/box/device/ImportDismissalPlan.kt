package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceFileSyncManager

/**
 * Pure-data dismissal plan for a batch import: which selected skipped files to
 * restore and which unselected pending files to dismiss.
 */
data class ImportDismissalPlan(
    /** Selected files that were skipped — to be restored. */
    val restoreSelectedSkipped: List<DeviceFileSyncManager.DeviceFile>,
    /** Unselected pending files — to be dismissed. */
    val dismissUnselectedPending: List<DeviceFileSyncManager.DeviceFile>
)
