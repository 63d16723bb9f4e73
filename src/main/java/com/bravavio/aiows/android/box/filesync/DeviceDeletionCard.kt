/*
 * Holds one deletion card's id and its state, which starts at AWAITING_TRASH.
 */
package com.bravavio.aiows.android.box.filesync

data class DeviceDeletionCard(
    val cardId: String,
    val state: DeviceDeletionCardState = DeviceDeletionCardState.AWAITING_TRASH,
)
