/*
 * Draws one row per import task file into a LinearLayout, showing the file name, an optional size,
 * and a colored status label with an optional duration. submit works out each file's size, then
 * compares files, phase and sizes with the last snapshot it drew. Only when something differs does
 * it clear the container and inflate every row again. That snapshot is the renderer's only state,
 * and calls touch views, so they belong on the thread that owns the container.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.ImportTaskScreenSpec.FileStatus
import com.bravavio.aiows.android.common.eventbus.AppEvent
import com.bravavio.aiows.android.common.utils.DurationFormatter
import com.bravavio.aiows.android.databinding.ItemImportTaskFileBinding

/**
 * Renders the compact task file list. Each repaint rebuilds all rows from one snapshot of files,
 * phase and sizes.
 */
class ImportTaskFileListRenderer(private val container: LinearLayout) {
    /**
     * Last drawn snapshot; all null until the first submit, so the first call always repaints.
     */
    private var renderedFiles: List<ImportTaskFile>? = null
    private var renderedPhase: ImportTaskPhase? = null
    private var renderedSizes: List<Long?>? = null

    fun submit(task: ImportTask, identity: ImportTaskIdentity?, event: AppEvent.FileSyncProgressEvent?) {
        val files = task.files
        val phase = task.phase
        // Sizes are worked out before the comparison so that a size change alone, with files and
        // phase unchanged, still forces a repaint; the list is index-aligned with files.
        val sizes = files.map { file -> DeviceFileSizeDisplay.taskFileBytes(task, file, identity, event) }
        // Skip the repaint when nothing shown has changed.
        if (renderedFiles == files && renderedPhase == phase && renderedSizes == sizes) return
        renderedFiles = files
        renderedPhase = phase
        renderedSizes = sizes
        val inflater = LayoutInflater.from(container.context)
        // Rows are never reused: every change discards all old row views and builds new ones.
        container.removeAllViews()
        files.forEachIndexed { index, file ->
            val row = ItemImportTaskFileBinding.inflate(inflater, container, false)
            bind(row, file, phase, sizes[index])
            container.addView(row.root)
        }
    }

    private fun bind(binding: ItemImportTaskFileBinding, file: ImportTaskFile, phase: ImportTaskPhase, bytes: Long?) {
        val context = binding.root.context
        binding.fileTime.text = ImportTaskFileDisplayName.display(file.name)
        // A null size hides the view with GONE, so it takes no space, and its text is cleared to
        // an empty string.
        binding.fileSize.visibility = if (bytes != null) View.VISIBLE else View.GONE
        binding.fileSize.text = bytes?.let { Formatter.formatShortFileSize(context, it) }.orEmpty()
        // Status depends on both phase and file state, so the same file state can show a different
        // label under another phase.
        val status = ImportTaskScreenSpec.fileStatus(phase, file.state)
        // The label is always present; the duration is added only when durationSec is zero or more
        // and formats to non-blank text, so 90 becomes 90000 ms and the row reads "label ·
        // formatted", while -1 leaves the label alone.
        val parts = listOfNotNull(
            context.getString(labelOf(status)),
            file.durationSec.takeIf { it >= 0 }?.let { DurationFormatter.format(it * 1_000L) }
                ?.takeUnless { it.isBlank() },
        )
        binding.fileState.text = parts.joinToString(" · ")
        binding.fileState.setTextColor(ContextCompat.getColor(context, colorOf(status)))
    }

    /**
     * The exhaustive when makes a new FileStatus fail to compile until it gets a label here.
     */
    private fun labelOf(status: FileStatus): Int = when (status) {
        FileStatus.WAITING -> R.string.import_task_file_waiting
        FileStatus.IMPORTING -> R.string.import_task_file_importing
        FileStatus.PAUSED -> R.string.import_task_file_paused
        FileStatus.DONE -> R.string.import_task_file_done
        FileStatus.FAILED -> R.string.import_task_file_failed
        FileStatus.OUTCOME_UNKNOWN -> R.string.import_task_file_unknown
    }

    private fun colorOf(status: FileStatus): Int = when (status) {
        FileStatus.WAITING -> R.color.fig_import_subtitle
        FileStatus.IMPORTING -> R.color.fig_import_tint_blue
        // Paused and unknown-outcome files share the amber tint.
        FileStatus.PAUSED, FileStatus.OUTCOME_UNKNOWN -> R.color.fig_import_tint_amber
        FileStatus.DONE -> R.color.fig_import_tint_green
        FileStatus.FAILED -> R.color.fig_import_tint_red
    }
}
