/*
 * Hands the block a progress callback that, on the main thread, rechecks canExport and updates the
 * bar, counter and current title. A finished result goes to onExportFinished, or its file is
 * deleted if exporting is no longer allowed. The dialog is dismissed on success and on each caught
 * exception, and cancellation is rethrown after an optional toast.
 */
package com.bravavio.aiows.android.home.multiselect

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.trans.export.BatchExportProgress
import com.bravavio.aiows.android.trans.export.BatchExportResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a batch-export block, updating the progress dialog as it goes. */
internal suspend fun HomeMultiSelectController.runExportWithProgress(
    block: suspend (suspend (BatchExportProgress) -> Unit) -> BatchExportResult,
    dialog: FigDialog,
    progressBar: ProgressBar,
    progressText: TextView,
    currentText: TextView,
) {
    try {
        val result = block { progress ->
            withContext(Dispatchers.Main) {
                // Stops the export from inside the callback as soon as exporting is no longer
                // allowed.
                if (!canExport()) throw CancellationException("Account changed")
                progressBar.progress = progress.completed
                // Shows the item being worked on, one past the completed count and capped at
                // total: 3 of 10 done shows 4, and 10 of 10 shows 10.
                val displayIndex = (progress.completed + 1).coerceAtMost(progress.total)
                progressText.text = activity.getString(
                    R.string.export_batch_progress,
                    displayIndex,
                    progress.total
                )
                if (progress.completed >= progress.total) {
                    currentText.visibility = View.GONE
                } else if (progress.currentTitle != null) {
                    currentText.text = progress.currentTitle
                    currentText.visibility = View.VISIBLE
                }
            }
        }
        dialog.dismiss()
        if (!canExport()) {
            result.file?.delete()
        } else {
            onExportFinished(result)
        }
    } catch (error: CancellationException) {
        dialog.dismiss()
        if (canExport()) ToastHelper.showMessage(activity, R.string.export_cancelled)
        // Rethrown so the caller's coroutine still sees the cancellation.
        throw error
    } catch (error: Exception) {
        dialog.dismiss()
        if (!canExport()) return
        // A null message becomes an empty reason rather than the text null.
        val message = error.message ?: ""
        ToastHelper.showMessage(
            activity,
            activity.getString(R.string.export_failed_reason, message),
            3000
        )
    }
}
