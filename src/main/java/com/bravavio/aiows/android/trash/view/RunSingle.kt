/*
 * Purges or restores one chat or audio item, choosing among four repo calls by the chat and purge
 * flags. It then shows a toast for each OpResult kind and refreshes that list, but only while the
 * displayed epoch, the epoch gate and the request generation still match. Its finally block clears
 * bulkRunning and re-renders only if no newer mutation has replaced this request.
 */
package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.trash.TrashErrorText
import com.bravavio.aiows.android.trash.TrashRepository
import com.bravavio.aiows.android.trash.adapter.TrashUiItem

internal suspend fun TrashActivity.runSingle(
    chat: Boolean,
    purge: Boolean,
    item: TrashUiItem,
    epoch: AccountEpochToken,
    request: Long
) {
    try {
        val result = if (chat) {
            if (purge) repo.purgeChat(item.id, epoch) else repo.restoreChat(item.id, epoch)
        } else {
            if (purge) repo.purgeAudio(item.id, epoch) else repo.restoreAudio(item.id, epoch)
        }

        // A result that arrives after an account switch or a newer mutation is dropped without a
        // toast or list change.
        if (displayEpoch != epoch ||
            !epochGate.isTokenValid(epoch) ||
            mutationGeneration != request
        ) {
            return
        }

        // Only Success removes the item locally; Failure and Uncertain leave it listed and just
        // explain via toast.
        when (result) {
            is TrashRepository.OpResult.Success -> {
                removeConfirmed(chat, listOf(item.id))
                val msg = if (purge) R.string.trash_purged else R.string.trash_restored
                ToastHelper.showMessage(this, getString(msg))
            }

            is TrashRepository.OpResult.Failure -> {
                ToastHelper.showMessage(this, getString(TrashErrorText.of(result)))
            }

            is TrashRepository.OpResult.Uncertain -> {
                ToastHelper.showMessage(this, getString(R.string.trash_op_uncertain))
            }
        }

        refresh(chat)
    } finally {
        // Runs even after the stale early return, but changes state only for the latest request.
        if (mutationGeneration == request) {
            bulkRunning = false
            render()
        }
    }
}
