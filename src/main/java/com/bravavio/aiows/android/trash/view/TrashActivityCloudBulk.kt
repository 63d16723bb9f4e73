/*
 * Runs a bulk trash action on cloud chat sessions or recordings, falling back to the legacy path
 * when a complete selection is unavailable. It reuses the given snapshot or creates one scoped to
 * trashed items, and for recordings passes the ids to the deletion coordinator before calling
 * confirm. After each suspending step it checks display epoch, cloud state and mutation
 * generation, so a stale request stops silently while finally still releases the dialog.
 */
package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.box.filesync.FileSyncCoordinator
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.bean.CloudSelectionScope
import com.bravavio.aiows.android.common.network.bean.CloudSelectionSnapshot
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.home.multiselect.CompleteSelectionUnavailable
import java.util.concurrent.CancellationException
import retrofit2.HttpException

internal suspend fun TrashActivity.runCloudBulk(
    snapshot: CloudSelectionSnapshot?,
    chat: Boolean,
    epoch: AccountEpochToken,
    request: Long,
    ids: List<String>,
    action: String,
    progress: FigDialog,
) {
    // Once true, a failure may follow a submitted request, so the legacy fallback is skipped.
    var delivered = false
    try {
        val start = snapshot ?: cloud.create(
            CloudSelectionScope(if (chat) "chat_session" else "recording", "trashed"),
            epoch,
        )
        if (displayEpoch != epoch || !cloud.current(epoch) || mutationGeneration != request) return
        start.excluded(ids)
        cloudSnapshot = start
        if (!chat) {
            val coordinator = FileSyncCoordinator.getInstance(this).deletionCoordinator
            val account = coordinator.currentAccount()
            check(account != null && account.generation == epoch.generation && account.ownerFingerprint == epoch.ownerFingerprint)
            // Checks 200 ids at a time, so 450 ids give chunks of 200, 200 and 50; a false check
            // throws IllegalStateException, reported as a prepare failure.
            ids.chunked(200).forEach { check(cloud.current(epoch) && coordinator.beforeCardOperation(it, action == "purge", account)) }
        }
        delivered = true
        cloud.confirm(start, ids, action, epoch)
        if (displayEpoch != epoch || !cloud.current(epoch) || mutationGeneration != request) return
        exitSelection()
        ToastHelper.showMessage(this, R.string.cloud_batch_accepted)
        refresh(chat)
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of showing a failure toast.
        throw e
    } catch (e: Exception) {
        if (snapshot == null && !delivered && e is CompleteSelectionUnavailable && displayEpoch == epoch && cloud.current(epoch) && mutationGeneration == request && !isDestroyed) runLegacyBulk(action, ids, epoch)
        else if (displayEpoch == epoch && cloud.current(epoch)) ToastHelper.showMessage(this, if (delivered) {
            // A 4xx reply counts as a failed prepare; other codes, or 0 for non-HTTP errors, mean
            // the submission result is unknown.
            val code = (e as? HttpException)?.code() ?: 0
            if (code in 400 until 500) R.string.cloud_batch_prepare_failed else R.string.cloud_batch_submission_unknown
        } else R.string.cloud_batch_prepare_failed)
    } finally {
        // Cleared only if it still holds this dialog, so a newer dialog is kept.
        if (bulkProgressDialog === progress) {
            bulkProgressDialog = null
        }
        if (!isDestroyed && progress.isShowing) {
            progress.dismiss()
        }
        // Only the request that is still current resets the running flag.
        if (mutationGeneration == request && !isDestroyed) {
            bulkRunning = false
            render()
        }
    }
}
