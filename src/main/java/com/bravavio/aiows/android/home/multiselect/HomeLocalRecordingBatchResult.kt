/*
 * Holds the deleted, failed and skipped sources from one batch deletion run.
 */
package com.bravavio.aiows.android.home.multiselect

data class HomeLocalRecordingBatchResult(
    val deleted: List<HomeLocalRecordingIdentity>,
    val failed: List<HomeLocalRecordingIdentity>,
    val skipped: List<HomeLocalRecordingIdentity>,
)
