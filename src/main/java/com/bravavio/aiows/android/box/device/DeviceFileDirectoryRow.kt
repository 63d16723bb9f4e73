/*
 * Immutable state of one directory row: expand and load flags, a nullable file count, and the
 * group's selection summary and busy flag.
 */
package com.bravavio.aiows.android.box.device

data class DeviceFileDirectoryRow(
    val dir: String,
    val displayName: String,
    val expanded: Boolean,
    val loading: Boolean,
    val loaded: Boolean,
    val fileCount: Int?,
    val failed: Boolean = false,
    val selectionState: DeviceFileGroupSelectionState = DeviceFileGroupSelectionState.NONE,
    val selectionComplete: Boolean = false,
    val selectableCount: Int = 0,
    val selectionBusy: Boolean = false,
)
