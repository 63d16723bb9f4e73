package com.bravavio.aiows.android.box.filesync

/** Side effects of an import task update. */
enum class ImportTaskEffect {
    REFRESH_SUMMARY_BAR,
    REFRESH_TASK_PAGE,
    RECOMPUTE_REVIEWABLE_COUNT,
    ARM_COMPLETION_EXPIRY,
    RELEASE_OWNER,
    REFRESH_PENDING_REVIEW_BADGE,
    /** Manual admission side effects. */
    MANUAL_ADMISSION_PREPARED,
    MANUAL_ADMISSION_CONFIRMED,
    MANUAL_ADMISSION_ABORTED,
    MANUAL_ADMISSION_PENDING_VERIFICATION,
}
