/*
 * Shows the deleted-source toast, but only when the coordinator decides that this
 * confirmed-deleted list and account warrant result feedback.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.ToastHelper

internal fun DeviceDeletionCoordinator.showDeletedFeedback(
    confirmedDeleted: List<String>,
    account: DeviceDeletionAccount
) {
    if (!shouldPresentResultFeedback(confirmedDeleted, account)) return
    ToastHelper.showMessage(context, R.string.card_source_deleted)
}
