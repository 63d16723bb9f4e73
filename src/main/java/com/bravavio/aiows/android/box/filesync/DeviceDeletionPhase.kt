package com.bravavio.aiows.android.box.filesync

enum class DeviceDeletionPhase {
    AWAITING_TRASH,
    QUEUED,
    SENDING,
    RECONCILING,
    DELETED,
    NOT_DELETED,
    CANCELLED,
    ;

    /**
     * Phases before a terminal outcome still hold the file.
     */
    val occupiesFile: Boolean
        get() = this == AWAITING_TRASH || this == QUEUED || this == SENDING || this == RECONCILING

    /** The delete request may already have been sent in this phase. */
    val mayHaveSent: Boolean
        get() = this == SENDING || this == RECONCILING
}
