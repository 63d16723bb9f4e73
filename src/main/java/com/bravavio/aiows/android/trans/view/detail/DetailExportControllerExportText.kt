/*
 * Exports a card's transcript or summary as a text file from the detail screen's export dialog.
 * invoke loads the original content on the IO dispatcher and may swap in a translation. It then
 * writes the file on IO, dismisses the dialog and hands the file to the controller's delivery.
 * After each suspending step it asks the controller whether the same card, ref, options and
 * analysis are still current, and stops if not. Every early exit and failure goes through cleanup,
 * which re-enables the primary button and deletes whatever file the shared holder points to.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.util.Log
import android.view.View
import android.widget.Toast
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.trans.export.ExportAnalysis
import com.bravavio.aiows.android.trans.export.ExportContentKind
import com.bravavio.aiows.android.trans.export.ExportTranscriptSegment
import com.bravavio.aiows.android.trans.export.TextExportOptions
import com.bravavio.aiows.android.trans.export.TranslationExport
import com.bravavio.aiows.android.trans.export.hasContent
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DetailExportControllerExportText(
    private val analysis: ExportAnalysis?,
    private val options: TextExportOptions,
    private val controller: DetailExportController,
    private val dialog: FigDialog?,
    private val card: CardVo,
    private val ref: AudioRefData?,
    private val liveSegments: List<ExportTranscriptSegment>,
    private val fileName: String
) {
    suspend operator fun invoke() {
        // Shared with the file writer as its workspace, so cleanup can delete a partly or fully
        // written file on any exit path; the success path leaves it in place for delivery.
        val fileHolder = Ref.ObjectRef<File?>()
        try {
            val originalContent = withContext(Dispatchers.IO) {
                ExportOriginalContentLoader(
                    controller = controller,
                    card = card,
                    liveSegments = liveSegments
                ).load()
            }
            // The loaded content's analysis is replaced by the one this export was started with.
            val content = originalContent.copy(analysis = analysis)
            // The IO load may have outlasted a change of card, audio ref or export options; a
            // stale result is discarded without showing anything to the user.
            if (!controller.isCurrent(card, ref, options, analysis)) {
                cleanup(fileRef = fileHolder)
                return
            }

            // Falls back to the untranslated content when no translation applies.
            val exportable = options.targetLanguage?.let { targetLanguage ->
                val exportCategory = if (options.kind == ExportContentKind.SUMMARY) {
                    "summary"
                } else {
                    "transcript"
                }
                val translationController = controller.activity.translationController
                val job = translationController.prepareExport(
                    targetLanguageCode = targetLanguage,
                    exportCategory = exportCategory
                )
                TranslationExport.resolve(
                    source = content,
                    kind = options.kind,
                    job = job,
                    target = targetLanguage,
                    bilingual = options.bilingual
                )
            } ?: content

            // Checked after translation, so a translated result that has nothing for this kind
            // also ends here with the toast.
            if (!exportable.hasContent(kind = options.kind)) {
                Toast.makeText(
                    controller.activity,
                    R.string.export_no_content,
                    Toast.LENGTH_SHORT
                ).show()
                cleanup(fileRef = fileHolder)
                return
            }

            val file = withContext(Dispatchers.IO) {
                DetailExportFileWriter(
                    controller = controller,
                    workspace = fileHolder,
                    fileName = fileName,
                    options = options,
                    resolvedContent = exportable
                ).write()
            }
            // Checked again after the write, and cleanup deletes the file just written if the
            // export is no longer current.
            if (!controller.isCurrent(card, ref, options, analysis)) {
                cleanup(fileRef = fileHolder)
                return
            }

            // The listener is cleared first so this programmatic dismiss does not trigger it.
            dialog?.setOnDismissListener(null)
            dialog?.dismiss()
            // Example: with an analysis titled "Weekly sync", the title is the export-kind string
            // followed by " · Weekly sync"; with no analysis, only the export-kind string is used.
            val title = controller.activity.getString(
                controller.exportTitle(kind = options.kind)
            ) + (analysis?.let { " · ${it.title}" }.orEmpty())
            controller.delivery.show(
                file = file,
                mimeType = options.format.mimeType,
                title = title,
                isCurrent = DetailExportCurrentCheck(
                    controller = controller,
                    card = card,
                    ref = ref,
                    options = options,
                    analysis = analysis
                )
            )
            enablePrimaryButton()
        } catch (e: CancellationException) {
            cleanup(fileRef = fileHolder)
            throw e
        } catch (e: Exception) {
            try {
                // The error is logged and shown only while the card's page is still current;
                // cleanup runs either way through the finally block.
                if (controller.activity.audioController.isPageCurrent(
                        card.card_id,
                        ref
                    )
                ) {
                    Log.e("RecordingDetailV3", "exportText error", e)
                    // With a target language the failure is reported as translation not ready,
                    // otherwise as a generic export failure with an empty reason.
                    val text = if (options.targetLanguage != null) {
                        controller.activity.getString(R.string.meeting_translation_not_ready)
                    } else {
                        controller.activity.getString(
                            R.string.export_failed_reason,
                            ""
                        )
                    }
                    Toast.makeText(controller.activity, text, Toast.LENGTH_SHORT).show()
                }
            } finally {
                cleanup(fileRef = fileHolder)
            }
        } catch (throwable: Throwable) {
            cleanup(fileRef = fileHolder)
            throw throwable
        }
    }

    private fun enablePrimaryButton() {
        dialog?.findViewById<View>(R.id.primary_button)?.isEnabled = true
    }

    // Re-enables the dialog button and removes any file written for an unfinished export.
    private fun cleanup(fileRef: Ref.ObjectRef<File?>) {
        enablePrimaryButton()
        fileRef.element?.deleteRecursively()
    }
}
