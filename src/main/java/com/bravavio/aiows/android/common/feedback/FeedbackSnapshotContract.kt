/*
 * Holds the snapshot time limit of 2000 ms, also used to clamp END elapsedMs.
 */
package com.bravavio.aiows.android.common.feedback

/** 反馈诊断快照的契约常量。 */
object FeedbackSnapshotContract {
    const val TIMEOUT_MS = 2_000L
}
