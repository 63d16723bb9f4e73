/*
 * Binds a list of card ids and an audio format to the controller's activity, so that an audio
 * batch export can later be started as one suspending call.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.trans.export.AudioExportFormat
import com.bravavio.aiows.android.trans.export.BatchExportProgress
import com.bravavio.aiows.android.trans.export.BatchExportResult
import com.bravavio.aiows.android.trans.export.BatchExporter

internal class AudioFormatExport(
    private val controller: HomeMultiSelectController,
    private val ids: List<String>,
    private val format: AudioExportFormat
) {
    /**
     * Suspends until BatchExporter finishes, forwards each progress update as is, and returns its
     * result.
     */
    suspend operator fun invoke(
        onProgress: suspend (BatchExportProgress) -> Unit
    ): BatchExportResult = BatchExporter.exportAudio(
        context = controller.activity,
        cardIds = ids,
        format = format,
        onProgress = onProgress
    )
}
