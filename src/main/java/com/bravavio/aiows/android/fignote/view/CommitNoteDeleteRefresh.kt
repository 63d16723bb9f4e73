package com.bravavio.aiows.android.fignote.view

import androidx.appcompat.app.AppCompatActivity
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.common.utils.CardDeletionHelper
import com.bravavio.aiows.android.common.utils.ToastHelper
import kotlinx.coroutines.Deferred

/**
 * Finishes a pending note delete once the batch call settles: restores cards that did not move to
 * trash and refreshes the notes list.
 */
private class CommitNoteDeleteRefresh(
    private val item: FigNoteFragment.PendingDelete.Notes,
    private val fragment: FigNoteFragment,
    private val host: AppCompatActivity,
    private val submitted: Deferred<List<CardDeletionHelper.BatchItemResult>>
) {
    suspend fun run() {
        // A failed or cancelled await yields null here instead of throwing, so the refresh below
        // still runs.
        val results = runCatching { submitted.await() }.getOrNull()
        // With no results every card id counts as unmoved, so all of them are shown again.
        val unmoved = results?.filter { !it.movedToTrash }?.map { it.cardId }?.toSet()
            ?: item.cardIds.toSet()
        // Skip when the fragment is gone or the account epoch of this delete is no longer valid.
        if (!fragment.isAdded || !AccountEpochGates.get(host).isTokenValid(item.epoch)) return
        if (unmoved.isNotEmpty()) {
            // Unhiding before rendering brings cards that stayed back into the lists.
            fragment.hiddenNoteIds.removeAll(unmoved)
            ToastHelper.showMessage(host, R.string.home_card_delete_failed)
            fragment.renderAllLists()
        }
        // Any moved or unconfirmed card, or a failed await, takes the post-mutation
        // refresh; only when nothing moved and every outcome is confirmed does a
        // plain refresh run.
        if (results == null || results.any { it.movedToTrash || it.unconfirmed }) {
            fragment.viewModel.refreshNotesAfterMutation()
        } else {
            fragment.viewModel.refreshNotes()
        }
    }
}
