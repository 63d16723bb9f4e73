/*
 * Runs a legacy bulk purge or restore of chat or audio items through repo, then updates the list,
 * toast and selection only if the displayed epoch, the epoch gate and the mutation generation
 * still match this request. The finally block runs on success, early return or exception alike. It
 * clears repo.batchProgress and drops the dialog reference if it still points at this dialog. If
 * the activity is alive, it dismisses the dialog, and it resets bulkRunning only for the current
 * request.
 */
package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ToastHelper

/** 旧版批量清除/恢复：仅在纪元与请求代仍有效时更新界面，结束时收起进度框. */
internal suspend fun TrashActivity.runLegacyBulk(
    chat: Boolean,
    action: String,
    ids: List<String>,
    epoch: AccountEpochToken,
    request: Long,
    progress: FigDialog
) {
    try {
        val batch = if (chat) {
            repo.batchChat(action, ids, epoch)
        } else {
            repo.batchAudio(action, ids, epoch)
        }

        // Stale check: if the account changed or a newer mutation started while the batch ran, all
        // UI work is skipped.
        if (displayEpoch != epoch ||
            !epochGate.isTokenValid(epoch) ||
            mutationGeneration != request
        ) {
            return
        }

        removeConfirmed(chat, batch.succeededIds)
        // Full success needs no failures, no abort, no uncertainty and every requested id
        // confirmed, so ids [a, b] with succeededIds [a] counts as partial even when failed is 0.
        val fullSuccess = batch.failed == 0 &&
            !batch.aborted &&
            !batch.uncertain &&
            batch.succeededIds.toSet().containsAll(ids)

        // Uncertain is checked first, so it overrides the partial counts message.
        val message = when {
            batch.uncertain -> getString(R.string.trash_op_uncertain)
            !fullSuccess -> getString(
                R.string.trash_bulk_partial_fmt,
                batch.succeeded,
                batch.failed
            )
            action == "purge" -> getString(R.string.trash_purged)
            else -> getString(R.string.trash_restored)
        }

        ToastHelper.showMessage(this, message)

        // Selection is left only after full success on the still-visible tab; otherwise render
        // keeps the remaining selection on screen.
        if (fullSuccess && chat == isChatTab) {
            exitSelection()
        } else {
            render()
        }

        refresh(chat)
    } finally {
        repo.batchProgress = null

        // Identity comparison, so a dialog belonging to a newer run is not cleared.
        if (bulkProgressDialog === progress) {
            bulkProgressDialog = null
        }

        if (!isDestroyed) {
            if (progress.isShowing) progress.dismiss()

            // Only the latest request may clear bulkRunning, so a newer operation's busy state
            // survives.
            if (mutationGeneration == request) {
                bulkRunning = false
                render()
            }
        }
    }
}
