/*
 * Shows completed out of total on the progress dialog, but only while the account epoch, cloud
 * state and mutation generation still match the owning request.
 */
package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.dialog.FigDialog

internal fun TrashActivity.updateLegacyBulkProgress(
    epoch: AccountEpochToken,
    request: Long,
    progress: FigDialog,
    completed: Int,
    total: Int,
) {
    if (displayEpoch == epoch && cloud.current(epoch) && mutationGeneration == request) {
        progress.updateMessage(getString(R.string.cloud_batch_processed, completed, total))
    }
}
