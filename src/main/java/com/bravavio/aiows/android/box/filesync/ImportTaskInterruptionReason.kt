package com.bravavio.aiows.android.box.filesync

/** Why an import task was interrupted. */
enum class ImportTaskInterruptionReason {
    /**
     * Several reasons can mark a task as interrupted.
     */
    LINK_LOST,
    PROCESS_RESTART,
    WIFI_HANDOFF_INTERRUPTED,
}
