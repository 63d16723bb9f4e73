/*
 * Exports a batch of cards either as audio files or as text documents, packaged for sharing.
 * exportAudio and exportText each pass a staging lambda to runBatch. runBatch captures the current
 * account token, loads each card, calls the lambda to write a file into a staging directory, and
 * collects successes and per-card failures. When exactly one card was requested, the result is a
 * renamed copy of its file. Otherwise the staged files go into a zip named from the export type,
 * count and dates. The result is moved into a per-batch work directory under the cache's export
 * folder only if the account is still current, and account checks between suspending steps abort
 * the batch with CancellationException when the account changes.
 */
package com.bravavio.aiows.android.trans.export

import android.content.Context
import android.system.Os
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.common.localization.AppLocaleResolver
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.trans.CardDetailCache
import com.bravavio.aiows.android.trans.CloudRecordingAudioRepository
import com.bravavio.aiows.android.trans.CloudRecordingAudioResult
import com.bravavio.aiows.android.trans.CloudRecordingAudioSourceLabel
import com.bravavio.aiows.android.trans.RecordingAudioSource
import com.bravavio.aiows.android.trans.view.detail.sanitizeExportFileName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object BatchExporter {

    /**
     * Outcome of staging one card. Ready carries the file, its extension and MIME type, and
     * whether it is a temporary that the finally block in runBatch must delete. Failed carries a
     * user-facing reason.
     */
    private sealed interface StageResult {
        data class Ready(
                val file: File,
                val extension: String,
                val mimeType: String,
                val deleteAfter: Boolean
        ) : StageResult

        data class Failed(val reason: String) : StageResult
    }

    /**
     * A Ready stage plus the entry name chosen for the batch and the card's document date.
     * uniqueZipFile reads that date to name the archive.
     */
    private data class StagedEntry(
            val entryName: String,
            val file: File,
            val mimeType: String,
            val deleteAfter: Boolean,
            val meetingDate: String?
    )

    /**
     * Uses a local recording when one is usable and otherwise a downloaded cloud copy. It then
     * either passes the file through unchanged or makes sure it is WAV.
     */
    suspend fun exportAudio(
            context: Context,
            cardIds: List<String>,
            format: AudioExportFormat,
            onProgress: suspend (BatchExportProgress) -> Unit
    ): BatchExportResult =
            runBatch(context, cardIds, R.string.export_batch_zip_audio, onProgress) {
                    vo,
                    tempDir,
                    token ->
                val resolvedPath =
                        RecordingAudioSource.resolveForCard(
                                context,
                                vo.card_id,
                                vo.payload.info.audioRef,
                                token,
                                vo.updated_at
                        )

                /**
                 * A resolved path counts only if it is absolute, names a regular file and is
                 * non-empty; a zero-byte file falls through to the cloud path.
                 */
                val localFile =
                        resolvedPath
                                ?.let { File(it) }
                                ?.takeIf { it.isAbsolute && it.isFile && it.length() > 0L }
                                ?: run {
                                    // No usable local file: fall back to the cloud copy.
                                    val repository = CloudRecordingAudioRepository(context)
                                    // The cloud lookup must return Ready with a resource not
                                    // labelled LOCAL_ORIGINAL. Otherwise the lambda returns
                                    // Failed, which records only this card as a failure and lets
                                    // the batch continue.
                                    val resource =
                                            (repository.resolve(vo.card_id, token)
                                                            as? CloudRecordingAudioResult.Ready)
                                                    ?.resource
                                                    ?.takeIf {
                                                        it.sourceLabel !=
                                                                CloudRecordingAudioSourceLabel.LOCAL_ORIGINAL
                                                    }
                                                    ?: return@runBatch StageResult.Failed(
                                                            context.getString(R.string.audio_file_not_found)
                                                    )
                                    (repository.download(resource) as? CloudRecordingAudioResult.Ready)
                                            ?.resource
                                            ?.completeLocalFile
                                            ?.takeIf { it.isFile && it.length() > 0L }
                                            ?: return@runBatch StageResult.Failed(
                                                    context.getString(R.string.playback_cloud_download_failed)
                                            )
                                }

                /**
                 * Resolution and download can take a while, so ownership is checked again before
                 * the file is staged. Throwing CancellationException here is rethrown by runBatch,
                 * aborting the whole batch instead of recording a card failure.
                 */
                if (!RecordingAudioSource.isCurrent(context, token)) {
                    throw CancellationException("Account changed")
                }

                when (format) {
                    AudioExportFormat.ORIGINAL -> {
                        // The source file is used in place with its detected type. deleteAfter
                        // stays false so cleanup never deletes the recording or cached download.
                        val sourceFormat = AudioExportSourceFormat.originalType(localFile)
                        StageResult.Ready(
                                file = localFile,
                                extension = sourceFormat.extension,
                                mimeType = sourceFormat.mimeType,
                                deleteAfter = false
                        )
                    }

                    AudioExportFormat.WAV -> {
                        // Files that are already WAV skip conversion and, like ORIGINAL, are never
                        // deleted by cleanup.
                        if (AudioExportSourceFormat.isWave(localFile)) {
                            StageResult.Ready(
                                    file = localFile,
                                    extension = format.extension,
                                    mimeType = format.mimeType,
                                    deleteAfter = false
                            )
                        } else {
                            // The nanoTime suffix keeps outputs of different cards in the shared
                            // staging directory from overwriting each other. The converted file is
                            // marked for deletion.
                            val output = File(tempDir, "wav_${System.nanoTime()}.wav")
                            WavAudioExporter.convert(localFile, output)
                            StageResult.Ready(
                                    file = output,
                                    extension = format.extension,
                                    mimeType = format.mimeType,
                                    deleteAfter = true
                            )
                        }
                    }
                }
            }

    /**
     * Renders each card's transcript or summary into the chosen document format. The archive name
     * depends on the content kind.
     */
    suspend fun exportText(
            context: Context,
            cardIds: List<String>,
            options: TextExportOptions,
            onProgress: suspend (BatchExportProgress) -> Unit
    ): BatchExportResult {
        // TRANSCRIPT picks the transcript archive name; every other kind falls back to the summary
        // name.
        val zipNameRes =
                if (options.kind == ExportContentKind.TRANSCRIPT) {
                    R.string.export_batch_zip_transcript
                } else {
                    R.string.export_batch_zip_summary
                }
        return runBatch(context, cardIds, zipNameRes, onProgress) { vo, tempDir, token ->
            val content = ExportContentResolver.resolve(context, vo)
            // Only transcripts go through ExportTranscriptRecovery with the account token; other
            // kinds use the content as first resolved.
            val resolvedContent =
                    if (options.kind == ExportContentKind.TRANSCRIPT) {
                        ExportTranscriptRecovery.resolve(
                                context,
                                vo,
                                content,
                                token
                        )
                    } else {
                        content
                    }
            // A card with nothing of the requested kind becomes a per-card failure instead of an
            // empty document.
            if (!resolvedContent.hasContent(options.kind)) {
                return@runBatch StageResult.Failed(
                        context.getString(R.string.export_no_content)
                )
            }
            // The file name is made unique by nanoTime; the user-facing name is assigned later by
            // uniqueEntryName.
            val output =
                    File(tempDir, "text_${System.nanoTime()}.${options.format.extension}")
            when (options.format) {
                // DOCX and PDF writers get a buffered stream that use closes, so the file is
                // flushed before it is staged.
                TextExportFormat.DOCX -> {
                    output.outputStream().buffered().use { stream ->
                        DocxExportWriter.write(
                                stream,
                                resolvedContent,
                                options,
                                ExportContentResolver.labels(context)
                        )
                    }
                }

                TextExportFormat.PDF -> {
                    output.outputStream().buffered().use { stream ->
                        PdfExportWriter.write(
                                stream,
                                resolvedContent,
                                options,
                                ExportContentResolver.labels(context)
                        )
                    }
                }

                // Plain text and Markdown are built as one string and written in a single call.
                TextExportFormat.TXT, TextExportFormat.MARKDOWN -> {
                    output.writeText(
                            TextExportFormatter.format(
                                    resolvedContent,
                                    options,
                                    ExportContentResolver.labels(context)
                            )
                    )
                }
            }
            StageResult.Ready(
                    file = output,
                    extension = options.format.extension,
                    mimeType = options.format.mimeType,
                    deleteAfter = true
            )
        }
    }

    /**
     * Shared driver for both exports. It stages each card through the stage lambda, then packages
     * the successes and commits the result. CancellationException, including from account changes,
     * ends the batch. Any other stage error only fails that card.
     */
    private suspend fun runBatch(
            context: Context,
            cardIds: List<String>,
            zipNameRes: Int,
            onProgress: suspend (BatchExportProgress) -> Unit,
            stage: suspend (CardVo, File, AccountEpochToken) -> StageResult
    ): BatchExportResult {
        // The token is captured once before switching to IO, and every later check compares
        // against it. With no account at all, the batch cancels before any directory is created.
        val token =
                RecordingAudioSource.captureAccount(context)
                        ?: throw CancellationException("Account unavailable")
        return withContext(Dispatchers.IO) {
            // Local guard called after every suspending or slow step, so files from one account
            // never end up in another account's export.
            fun requireOwner() {
                if (!RecordingAudioSource.isCurrent(context, token)) {
                    throw CancellationException("Account changed")
                }
            }

            requireOwner()
            val staged = mutableListOf<StagedEntry>()
            val failures = mutableListOf<BatchExportFailure>()
            val usedNames = linkedSetOf<String>()
            val exportDir = exportDirectory(context)
            // Each run gets its own uniquely named "batch-" directory under the export folder. The
            // staging subdirectory holds intermediates, and the work directory is the only part
            // that can survive the run.
            val workDir = Files.createTempDirectory(exportDir.toPath(), "batch-").toFile()
            val stageDir = File(workDir, "staging")
            // Set only after a result file has been moved out of staging. The finally block uses
            // it to decide whether the work directory is kept.
            var committed = false
            try {
                if (!stageDir.mkdirs()) {
                    throw IllegalStateException("Cannot create staging directory")
                }

                val total = cardIds.size
                for ((index, cardId) in cardIds.withIndex()) {
                    coroutineContext.ensureActive()
                    requireOwner()
                    // Progress is reported twice per card: first without a title while the card
                    // loads, then with its title. For three cards the last report is (3, 3, null)
                    // after the loop.
                    onProgress(BatchExportProgress(index, total, null))
                    requireOwner()

                    val card = CardDetailCache.loadOrFetch(context, cardId)
                    requireOwner()
                    // An unloadable card is recorded under its id, since no title is available.
                    if (card == null) {
                        failures +=
                                BatchExportFailure(
                                        cardId,
                                        context.getString(R.string.export_card_unavailable)
                                )
                        continue
                    }

                    val title = displayTitle(context, card)
                    onProgress(BatchExportProgress(index, total, title))
                    requireOwner()
                    // Non-cancellation errors from the stage lambda become per-card failures,
                    // using their message or a generic one. Cancellation is rethrown so it still
                    // ends the batch.
                    val result =
                            try {
                                stage(card, stageDir, token)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Throwable) {
                                StageResult.Failed(
                                        error.message ?: context.getString(R.string.export_failed)
                                )
                            }
                    requireOwner()

                    // Failures are labelled by display title. Successes get a name that is unique
                    // within the batch, plus the card's date for naming the archive.
                    when (result) {
                        is StageResult.Failed ->
                                failures +=
                                        BatchExportFailure(
                                                title,
                                                result.reason
                                        )

                        is StageResult.Ready ->
                                staged +=
                                        StagedEntry(
                                                entryName =
                                                        uniqueEntryName(
                                                                usedNames,
                                                                card,
                                                                context,
                                                                result.extension
                                                        ),
                                                file = result.file,
                                                mimeType = result.mimeType,
                                                deleteAfter = result.deleteAfter,
                                                meetingDate = ExportContentResolver.documentDate(card)
                                        )
                    }
                }
                onProgress(BatchExportProgress(total, total, null))

                coroutineContext.ensureActive()
                requireOwner()
                val produced =
                        when {
                            // If nothing staged, the result has no file, an empty MIME type and a
                            // count of 0, but it still carries every failure.
                            staged.isEmpty() ->
                                    BatchExportResult(
                                            null,
                                            false,
                                            "",
                                            0,
                                            failures
                                    )

                            // This branch depends on the requested count, not the staged count.
                            // Here the one staged file is copied, not moved, because for audio it
                            // may be the original recording. Two requested cards with one success
                            // still produce a zip.
                            total == 1 -> {
                                val entry = staged.first()
                                val output = File(stageDir, entry.entryName)
                                entry.file.copyTo(output, overwrite = false)
                                BatchExportResult(
                                        output,
                                        false,
                                        entry.mimeType,
                                        staged.size,
                                        failures
                                )
                            }

                            else -> {
                                // The zip is written inside the staging directory. The
                                // cancellation check between entries stops a long write, and the
                                // finally block then removes the partial archive with the staging
                                // directory.
                                val zipFile =
                                        uniqueZipFile(context, stageDir, zipNameRes, staged)
                                ZipOutputStream(zipFile.outputStream().buffered()).use { zip ->
                                    for (entry in staged) {
                                        coroutineContext.ensureActive()
                                        zip.putNextEntry(ZipEntry(entry.entryName))
                                        entry.file.inputStream().buffered().use { input ->
                                            input.copyTo(zip)
                                        }
                                        zip.closeEntry()
                                    }
                                }
                                BatchExportResult(
                                        zipFile,
                                        true,
                                        "application/zip",
                                        staged.size,
                                        failures
                                )
                            }
                        }

                coroutineContext.ensureActive()
                requireOwner()
                // Move the result out of the staging area; the work directory is kept once committed.
                val finalFile =
                        produced.file?.let { producedFile ->
                            val target = File(workDir, producedFile.name)
                            // The rename runs only if the token is still current when the gate
                            // checks it; a false return aborts as an account change. Source and
                            // target both sit under workDir, so the rename stays on one
                            // filesystem.
                            val committedExport =
                                    AccountEpochGates.get(context).commitIfCurrent(token) {
                                        Os.rename(
                                                producedFile.absolutePath,
                                                target.absolutePath
                                        )
                                    }
                            if (!committedExport) {
                                throw CancellationException("Account changed")
                            }
                            target
                        }
                // An empty result leaves committed false, so its work directory is removed.
                committed = finalFile != null
                produced.copy(file = finalFile)
            } finally {
                // Converted temporaries are deleted and the staging directory removed on every
                // path. The work directory is kept only when committed and the coroutine is still
                // active.
                staged.filter { it.deleteAfter }.forEach { it.file.delete() }
                stageDir.deleteRecursively()
                if (!committed || !coroutineContext.isActive) {
                    workDir.deleteRecursively()
                }
            }
        }
    }

    /**
     * Builds the file name from the title, or the default recording title if it is blank, with the
     * date prefixed and the name sanitized. Duplicates are detected case-insensitively: a second
     * and third "Notes" become Notes_2 and Notes_3, and "NOTES" also gets a suffix.
     */
    private fun uniqueEntryName(
            used: MutableSet<String>,
            card: CardVo,
            context: Context,
            extension: String
    ): String {
        val title =
                card.title
                        .orEmpty()
                        .ifBlank { context.getString(R.string.fig_recording_title) }
                        .let { ExportContentResolver.prependDate(card, it, "-") }
                        .let(::sanitizeExportFileName)
        var index = 2
        var candidate = "$title.$extension"
        while (!used.add(candidate.lowercase())) {
            candidate = "${title}_$index.$extension"
            index += 1
        }
        return candidate
    }

    /**
     * Names the archive from the export type, a localized plural of the entry count, and either
     * the single shared date or the first and last dates. A numeric suffix is added if the name is
     * already taken.
     */
    private fun uniqueZipFile(
            context: Context,
            exportDir: File,
            zipNameRes: Int,
            staged: List<StagedEntry>
    ): File {
        val typeName = context.getString(zipNameRes)
        val countText =
                AppLocaleResolver.quantityString(
                        context,
                        R.plurals.export_batch_zip_count,
                        staged.size,
                        staged.size
                )
        // Entries without a date are ignored, and the rest are sorted as strings. If no entry has
        // a date, the name is just type-count joined by a hyphen.
        val dates = staged.mapNotNull { it.meetingDate }.sorted()
        val baseName =
                when {
                    dates.isEmpty() -> "$typeName-$countText"
                    dates.first() == dates.last() ->
                            context.getString(
                                    R.string.export_batch_zip_name_one_day,
                                    typeName,
                                    countText,
                                    dates.first()
                            )
                    else ->
                            context.getString(
                                    R.string.export_batch_zip_name_range,
                                    typeName,
                                    countText,
                                    dates.first(),
                                    dates.last()
                            )
                }
        val prefix = sanitizeExportFileName(baseName)
        var file = File(exportDir, "$prefix.zip")
        var index = 2
        // Looks in the batch's own staging directory, so a suffix such as _2 is needed only if a
        // staged file already has that name.
        while (file.exists()) {
            file = File(exportDir, "${prefix}_$index.zip")
            index += 1
        }
        return file
    }

    /**
     * Same blank-title fallback as uniqueEntryName, but without the date prefix or sanitizing.
     * Used for progress updates and failure labels.
     */
    private fun displayTitle(context: Context, card: CardVo): String =
            card.title.orEmpty().ifBlank {
                context.getString(R.string.fig_recording_title)
            }

    /**
     * The directory may already exist or be created concurrently. The final isDirectory check
     * turns a failed mkdirs into an error only when no directory is there.
     */
    private fun exportDirectory(context: Context): File =
            File(context.cacheDir, "export").also { directory ->
                if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory) {
                    throw IllegalStateException("Cannot create export directory")
                }
            }
}
