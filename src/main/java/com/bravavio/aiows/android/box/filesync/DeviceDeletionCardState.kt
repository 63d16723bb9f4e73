/*
 * Lists the states a deletion card can be in; new cards start at AWAITING_TRASH.
 */
package com.bravavio.aiows.android.box.filesync

enum class DeviceDeletionCardState {
    AWAITING_TRASH,
    TRASHED,
    REJECTED,
    RESTORING,
    RESTORED,
}
