/*
 * Submits a pending notes delete as one batch card deletion and returns the per-card results.
 */
package com.bravavio.aiows.android.fignote.view

import android.content.Context
import com.bravavio.aiows.android.common.utils.CardDeletionHelper

private class CommitNoteDeleteSubmitted(
    private val appContext: Context?,
    private val item: FigNoteFragment.PendingDelete.Notes,
) {
    /**
     * Passes the delete's epoch as the expected epoch alongside its card ids.
     */
    suspend fun deleteAndCollect(): List<CardDeletionHelper.BatchItemResult> =
        CardDeletionHelper.deleteCards(
            context = appContext!!,
            cardIds = item.cardIds,
            expectedEpoch = item.epoch,
        )
}
