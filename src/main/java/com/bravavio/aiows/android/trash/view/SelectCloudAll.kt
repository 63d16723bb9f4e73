/*
 * Asks cloud to build a server-side snapshot of all trashed chat sessions or recordings. Its ids
 * become the selection only if the select-all generation, epoch, cloud state, selection mode and
 * tab still match. Failures other than cancellation produce a toast while the request is current.
 * Cancellation is rethrown. The finally block ends selectingAll only for the matching generation.
 */
package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.network.bean.CloudSelectionScope
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.home.multiselect.CompleteSelectionUnavailable
import java.util.concurrent.CancellationException

/** 在服务端创建回收站全选快照；仅当选择状态仍一致时才应用到当前选择. */
internal suspend fun TrashActivity.selectCloudAll(
    chat: Boolean,
    epoch: AccountEpochToken,
    generation: Int
) {
    try {
        val snapshot = cloud.create(
            CloudSelectionScope(
                if (chat) "chat_session" else "recording",
                "trashed",
            ),
            epoch,
        )

        if (selectAllGeneration == generation &&
            displayEpoch == epoch &&
            cloud.current(epoch) &&
            selectionMode &&
            chat == isChatTab
        ) {
            cloudSnapshot = snapshot
            // The snapshot replaces the selection rather than merging with earlier picks.
            selectedIds.clear()
            selectedIds.addAll(snapshot.items.map { it.id })
        }
    } catch (error: Exception) {
        // Rethrowing keeps coroutine cancellation from being shown as a failure toast.
        if (error is CancellationException) throw error

        // Looser than the success check: the toast still appears if the user left selection mode
        // or switched tabs.
        if (selectAllGeneration == generation && cloud.current(epoch)) {
            ToastHelper.showMessage(
                this,
                when (error) {
                    is CompleteSelectionUnavailable ->
                        R.string.cloud_selection_not_supported

                    else ->
                        R.string.cloud_selection_failed
                }
            )
        }
    } finally {
        // An older, superseded call leaves selectingAll to the newer one.
        if (selectAllGeneration == generation) {
            selectingAll = false
            render()
        }
    }
}
