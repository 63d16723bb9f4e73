/*
 * Binds a list of card ids and text export options to the controller's activity, so that a text
 * batch export can later be started as one suspending call.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.trans.export.BatchExportProgress
import com.bravavio.aiows.android.trans.export.BatchExportResult
import com.bravavio.aiows.android.trans.export.BatchExporter
import com.bravavio.aiows.android.trans.export.TextExportOptions

internal class TextFormatExport(
    private val controller: HomeMultiSelectController,
    private val ids: List<String>,
    private val options: TextExportOptions
) {
    /**
     * Suspends until BatchExporter.exportText finishes, passes progress through unchanged, and
     * returns its batch result.
     */
    suspend operator fun invoke(onProgress: suspend (BatchExportProgress) -> Unit): BatchExportResult =
        BatchExporter.exportText(
            context = controller.activity,
            cardIds = ids,
            options = options,
            onProgress = onProgress
        )
}
