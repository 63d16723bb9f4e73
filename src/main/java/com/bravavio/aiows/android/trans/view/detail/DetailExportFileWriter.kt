/*
 * Writes resolved export content in the format the options select into a fresh directory under the
 * controller's export directory, then asks the audio controller to publish the finished partial
 * file under its final name. The new directory goes into the shared workspace reference as soon as
 * it exists, so holders of that reference see it even if a later step throws.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.trans.export.DocxExportWriter
import com.bravavio.aiows.android.trans.export.ExportContent
import com.bravavio.aiows.android.trans.export.PdfExportWriter
import com.bravavio.aiows.android.trans.export.TextExportFormat
import com.bravavio.aiows.android.trans.export.TextExportFormatter
import com.bravavio.aiows.android.trans.export.TextExportOptions

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.ensureActive

internal class DetailExportFileWriter(
    private val controller: DetailExportController,
    private val workspace: Ref.ObjectRef<File?>,
    private val fileName: String,
    private val options: TextExportOptions,
    private val resolvedContent: ExportContent,
) {
    suspend fun write(): File {
        val temporaryDirectory = File(controller.exportDirectory(), UUID.randomUUID().toString())
        // The random UUID name gives each export its own directory; if mkdirs returns false,
        // including when the directory already exists, the check throws IllegalStateException.
        check(temporaryDirectory.mkdirs()) { "Cannot create export workspace" }
        workspace.element = temporaryDirectory
        // The final name is built from fileName plus the format's extension and serves only as the
        // publish target.
        val publishedFile = File(temporaryDirectory, buildExportFileName(fileName, options.format.extension))
        // Content goes to a partial file first and is only published once fully written.
        val partialFile = File(temporaryDirectory, ".partial")
        when (options.format) {
            TextExportFormat.DOCX -> partialFile.outputStream().buffered().use { output ->
                DocxExportWriter.write(output, resolvedContent, options, controller.exportLabels)
            }

            TextExportFormat.PDF -> partialFile.outputStream().buffered().use { output ->
                PdfExportWriter.write(output, resolvedContent, options, controller.exportLabels)
            }

            TextExportFormat.TXT,
            TextExportFormat.MARKDOWN,
                -> partialFile.writeText(
                TextExportFormatter.format(
                    content = resolvedContent,
                    options = options,
                    labels = controller.exportLabels,
                )
            )
        }
        // If the coroutine was cancelled during writing, this throws before publishing and leaves
        // the partial file in the workspace.
        coroutineContext.ensureActive()
        // A false result from publishing is surfaced as a cancellation, not an ordinary error.
        if (!controller.activity.audioController.publishAudioFile(partialFile, publishedFile)) {
            throw CancellationException("Account changed")
        }
        return publishedFile
    }
}
