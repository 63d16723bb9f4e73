/*
 * Builds the recording detail screen's export, share and delete dialogs in code and runs each
 * export as a coroutine on the activity's lifecycle scope. A text export collects the kind,
 * format, options, language and file name. It then snapshots the card, the final transcript
 * segments and the audio reference, and hands them to DetailExportControllerExportText. An audio
 * export copies or converts the source into a temporary file under a fresh external directory,
 * publishes it, then offers it through `delivery`. At each step the snapshotted card id and audio
 * reference are checked with `isPageCurrent`, so a result for a page that has since changed is
 * dropped.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.graphics.Color
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.dialog.CardDeletionSheet
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.common.network.bean.AudioRefData
import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.utils.CardDeletionHelper
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.home.actions.RecordingShareController
import com.bravavio.aiows.android.trans.export.AudioExportFormat
import com.bravavio.aiows.android.trans.export.AudioExportSourceFormat
import com.bravavio.aiows.android.trans.export.ExportAnalysis
import com.bravavio.aiows.android.trans.export.ExportContentKind
import com.bravavio.aiows.android.trans.export.ExportContentResolver
import com.bravavio.aiows.android.trans.export.ExportFileDelivery
import com.bravavio.aiows.android.trans.export.ExportLabels
import com.bravavio.aiows.android.trans.export.ExportTranscriptSegment
import com.bravavio.aiows.android.trans.export.TextExportFormat
import com.bravavio.aiows.android.trans.export.TextExportOptions
import com.bravavio.aiows.android.trans.export.WavAudioExporter
import com.bravavio.aiows.android.trans.translation.TranslationLanguageChoices
import com.bravavio.aiows.android.trans.translation.TranslationLimits
import com.bravavio.aiows.android.trans.view.RecordingDetailV3Activity

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no recording state of its own: every method reads the card, controllers and views from
 * `activity` at call time.
 */
internal class DetailExportController(internal val activity: RecordingDetailV3Activity) {

    internal val delivery = ExportFileDelivery(activity)
    /**
     * These three fields hold the last dialog of each kind so close() can dismiss them; each new
     * show overwrites the field, and nothing clears them on dismissal.
     */
    private var textDialog: FigDialog? = null
    private var languageDialog: FigDialog? = null
    private var extraDialog: FigDialog? = null

    /**
     * Resolved again on every access rather than cached.
     */
    internal val exportLabels: ExportLabels
        get() = ExportContentResolver.labels(activity)

    /**
     * The retranscribe and AI note entries are read once, when the sheet opens; the translation
     * callback is passed only while `entryAvailable` is true and is null otherwise.
     */
    fun showMoreMenu() {
        val retranscribe = activity.retranscribeController.moreMenuEntry()
        val translation = activity.translationController
        val aiGeneration = activity.aiNoteController.moreMenuEntry()
        RecordingMoreActionSheet.show(
            context = activity,
            onExportAudio = ::showAudioExportDialog,
            onExportTranscript = { showTextExportDialog(ExportContentKind.TRANSCRIPT) },
            onExportSummary = { showTextExportDialog(ExportContentKind.SUMMARY) },
            onExportAnalysis = { showTextExportDialog(ExportContentKind.ANALYSIS) },
            onExport = ::showExportMenu,
            onShare = ::showShareSheet,
            onDelete = ::confirmDeleteCard,
            retranscribe = retranscribe,
            onTranslation = if (translation.entryAvailable) translation::showPicker else null,
            aiNoteGeneration = aiGeneration,
        )
    }

    /**
     * The "share" action is reported before the id check, so it is counted even when sharing then
     * fails.
     */
    internal fun showShareSheet() {
        activity.reportMeetingValueAction("share")
        // A blank card_id falls back to `mCardId`, and a blank fallback counts as missing; e.g.
        // card_id "" with mCardId "abc" shares "abc".
        val id = activity.mCard?.card_id?.takeIf { it.isNotBlank() }
            ?: activity.mCardId.takeIf { it.isNotBlank() }
        if (id == null) {
            ToastHelper.showMessage(activity, R.string.recording_share_content_failed)
            return
        }
        // Takes the title as currently shown in the title view, falling back to the default
        // recording title when that text is blank.
        val title = activity.mBinding.figRecordingTitle.text?.toString()?.takeIf { it.isNotBlank() }
            ?: activity.getString(R.string.fig_recording_title)
        RecordingShareController.show(
            activity,
            activity,
            id,
            title,
            ::showAudioExportDialog,
            ::showExportMenu
        )
    }

    /**
     * Same sheet as showMoreMenu but limited to the export actions plus transcript search.
     */
    internal fun showExportMenu() {
        RecordingMoreActionSheet.show(
            context = activity,
            onExportAudio = ::showAudioExportDialog,
            onExportTranscript = { showTextExportDialog(ExportContentKind.TRANSCRIPT) },
            onExportSummary = { showTextExportDialog(ExportContentKind.SUMMARY) },
            onExportAnalysis = { showTextExportDialog(ExportContentKind.ANALYSIS) },
            onFindTranscript = { activity.transcriptSearchController.enter() },
        )
    }

    /**
     * Only the text, language and additional-option dialogs are tracked, so the audio export and
     * progress dialogs are not dismissed here.
     */
    fun close() {
        textDialog?.dismiss()
        languageDialog?.dismiss()
        extraDialog?.dismiss()
    }

    private fun showTextExportDialog(kind: ExportContentKind) {
        // The same check runs again in exportText, because the analysis selection can change while
        // this dialog is open.
        if (kind == ExportContentKind.ANALYSIS && activity.selectedAnalysisExport() == null) {
            Toast.makeText(activity, R.string.export_analysis_unavailable, Toast.LENGTH_SHORT).show()
            return
        }
        // The radio buttons are added in this order, and the selected button's child index is used
        // to index this list, so the two must stay aligned; the first entry starts checked.
        val formats = listOf(
            TextExportFormat.TXT,
            TextExportFormat.MARKDOWN,
            TextExportFormat.DOCX,
            TextExportFormat.PDF
        )
        val formatGroup = RadioGroup(activity).apply {
            orientation = RadioGroup.VERTICAL
            formats.forEachIndexed { index, format ->
                addView(MaterialRadioButton(activity).apply {
                    id = View.generateViewId()
                    text = displayName(format)
                    isChecked = index == 0
                })
            }
        }
        // Both checkboxes start checked and are hidden for summary and analysis, so for those
        // kinds the options still carry true.
        val timestamp = MaterialCheckBox(activity).apply {
            text = activity.getString(R.string.export_include_timestamp)
            isChecked = true
            visibility = if (kind == ExportContentKind.TRANSCRIPT) View.VISIBLE else View.GONE
        }
        val speaker = MaterialCheckBox(activity).apply {
            text = activity.getString(R.string.export_include_speaker)
            isChecked = true
            visibility = if (kind == ExportContentKind.TRANSCRIPT) View.VISIBLE else View.GONE
        }
        // For SUMMARY this is "summary", giving a default name of the dated, sanitized title
        // followed by "-summary".
        val suffix = kind.name.lowercase(Locale.ROOT)
        val rawTitle = activity.mCard?.title.orEmpty()
            .ifBlank { activity.getString(R.string.fig_recording_title) }
        val fileName = createFileNameInput(
            "${ExportContentResolver.prependDate(activity.mCard, sanitizeExportFileName(rawTitle), "-")}-$suffix"
        )
        // A null code stands for the original, untranslated content
        val languageCodes = listOf<String?>(null) + activity.translationController.getTargetCodes()
        // Analysis always starts on the original content; other kinds use the translation
        // controller's export default, but only when it is one of the listed codes, else null.
        var selectedLanguage = if (kind == ExportContentKind.ANALYSIS) {
            null
        } else {
            activity.translationController.exportDefault
                ?.takeUnless { it !in languageCodes }
        }
        // Parallel to languageCodes: index 0 is the localized "original" label for the null code.
        val languageNames = languageCodes.map { code ->
            code?.let(activity.translationController::languageName)
                ?: activity.getString(R.string.meeting_translation_original)
        }
        // Child 0 means translation only and child 1 means bilingual, which starts checked; the
        // export reads bilingual as "checked id equals child 1's id". The group is hidden while
        // the original is selected.
        val displayGroup = RadioGroup(activity).apply {
            orientation = RadioGroup.VERTICAL
            addView(MaterialRadioButton(activity).apply {
                id = View.generateViewId()
                setText(R.string.meeting_translation_only)
            })
            addView(MaterialRadioButton(activity).apply {
                id = View.generateViewId()
                setText(R.string.meeting_translation_bilingual)
                isChecked = true
            })
            visibility = if (selectedLanguage == null) View.GONE else View.VISIBLE
        }
        val languageSelector = Button(activity).apply {
            // indexOf cannot return -1 here, because selectedLanguage is either null (index 0) or
            // was kept only when present in languageCodes.
            text = "${activity.getString(R.string.meeting_translation_content_language)}: ${languageNames[languageCodes.indexOf(selectedLanguage)]}"
            setOnClickListener {
                // The picker is built from the target codes current at click time. Its callback
                // updates the captured `selectedLanguage`, the button text and the display group,
                // then closes the picker.
                val choices = TranslationLanguageChoices(
                    activity,
                    activity.translationController.getTargetCodes(),
                    activity.translationController::languageName,
                    selectedLanguage,
                    true,
                    { code ->
                        selectedLanguage = code
                        // The name is computed from the code directly, not from languageNames, so
                        // a code that was not in the initial list still gets a label.
                        text = "${activity.getString(R.string.meeting_translation_content_language)}: ${code?.let(activity.translationController::languageName) ?: activity.getString(R.string.meeting_translation_original)}"
                        displayGroup.visibility = if (code == null) View.GONE else View.VISIBLE
                        languageDialog?.dismiss()
                    }
                )
                languageDialog = FigDialog.Builder(activity)
                    .setTitle(R.string.meeting_translation_content_language)
                    .setCustomContent(choices)
                    .setSecondaryAction(android.R.string.cancel)
                    .show()
            }
        }
        // Shown only for transcripts, the only kind whose checkboxes are visible.
        val more = Button(activity).apply {
            setText(R.string.meeting_translation_additional)
            visibility = if (kind == ExportContentKind.TRANSCRIPT) View.VISIBLE else View.GONE
            setOnClickListener {
                // The checkboxes are re-hosted each time the dialog opens
                (timestamp.parent as? ViewGroup)?.removeView(timestamp)
                (speaker.parent as? ViewGroup)?.removeView(speaker)
                // A view can have only one parent, so without the removals above, adding the
                // checkboxes on a second open would throw IllegalStateException.
                extraDialog = FigDialog.Builder(activity)
                    .setTitle(R.string.meeting_translation_additional)
                    .setCustomContent(LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(timestamp)
                        addView(speaker)
                    })
                    .setPrimaryAction(android.R.string.ok)
                    .show()
            }
        }
        // The language controls appear only for non-analysis exports, and only when translation is
        // available or a default language was preselected. Analysis therefore has no selector and
        // always exports the original.
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            if (kind != ExportContentKind.ANALYSIS && (activity.translationController.entryAvailable || selectedLanguage != null)) {
            addView(languageSelector, matchWrapParams())
            addView(displayGroup, matchWrapParams())
            }
            addView(createFileNameLabel(), matchWrapParams())
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                // Zero width with weight 1 lets the input take all width left after the 44 dp
                // clear button.
                addView(fileName, LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ))
                addView(ImageButton(activity).apply {
                    setImageResource(R.drawable.ic_fig_sheet_close)
                    contentDescription = activity.getString(R.string.meeting_translation_clear_filename)
                    setBackgroundColor(Color.TRANSPARENT)
                    // These paddings are raw pixels, unlike the dp-scaled sizes around them.
                    setPadding(24, 24, 24, 24)
                    setOnClickListener { fileName.text.clear() }
                }, LinearLayout.LayoutParams(
                    (44 * resources.displayMetrics.density).toInt(),
                    (44 * resources.displayMetrics.density).toInt()
                ))
            }, matchWrapParams())
            addView(formatGroup, matchWrapParams())
            addView(more, matchWrapParams())
        }
        // Shared by the primary action, which assigns it, and the dismiss listener, which cancels
        // it.
        var job: Job? = null
        val dialog = FigDialog.Builder(activity)
            .setTitle(exportTitle(kind))
            .setCustomContent(content)
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(R.string.export_action, dismissPolicy = FigDialog.DismissPolicy.NEVER) {
                // If no button is checked, indexOfFirst gives -1, which coerceAtLeast turns into
                // 0, i.e. TXT.
                val selectedIndex = (0 until formatGroup.childCount)
                    .indexOfFirst { formatGroup.getChildAt(it).id == formatGroup.checkedRadioButtonId }
                    .coerceAtLeast(0)
                val format = formats[selectedIndex]
                val language = selectedLanguage
                // Summary looks up the "summary" cache; transcript and analysis both use
                // "transcript".
                val targetKind = if (kind == ExportContentKind.SUMMARY) "summary" else "transcript"
                // Translations that are not cached yet need the user's consent first
                if (language == null || activity.translationController.cachedExport(language, targetKind) != null) {
                    job = exportText(
                        TextExportOptions(
                            kind,
                            format,
                            timestamp.isChecked,
                            speaker.isChecked,
                            language,
                            displayGroup.checkedRadioButtonId == displayGroup.getChildAt(1).id
                        ),
                        fileName.text?.toString()
                    )
                } else {
                    // The consent callback reads the widgets and `selectedLanguage` again when it
                    // runs, so the options reflect their state at consent time.
                    activity.translationController.withConsent {
                        job = exportText(TextExportOptions(kind, formats[selectedIndex], timestamp.isChecked, speaker.isChecked, selectedLanguage, displayGroup.checkedRadioButtonId == displayGroup.getChildAt(1).id), fileName.text?.toString())
                    }
                }
            }
            .show()
        // Only the job from the most recent export click is held, and dismissing the dialog
        // cancels it.
        dialog.setOnDismissListener { job?.cancel() }
        textDialog = dialog
    }

    /**
     * Returns null when no export starts: no card, no analysis selection, or the page no longer
     * matches the snapshot.
     */
    private fun exportText(options: TextExportOptions, fileName: String?): Job? {
        val card = activity.mCard
        if (card == null) {
            // The failure message is formatted with an empty reason.
            Toast.makeText(
                activity,
                activity.getString(R.string.export_failed_reason, ""),
                Toast.LENGTH_SHORT
            ).show()
            return null
        }
        // Speaker judgments for the card, used below to turn each segment's speaker into a display
        // name.
        val judgments = ExportContentResolver.judgmentsOf(card)
        // Works on a snapshot of the segments. Only segments with isFinal == false are dropped, so
        // null counts as final. The time key falls back from startMs to beginTime to 0; e.g.
        // startMs null and beginTime 1500 sorts and exports at 1500.
        val segments = activity.transcriptController.transcriptSegments.toList()
            .filter { it.isFinal != false }
            .sortedBy { it.startMs ?: it.beginTime ?: 0L }
            .map { segment ->
                ExportTranscriptSegment(
                    segment.startMs ?: segment.beginTime ?: 0L,
                    ExportContentResolver.speakerDisplayName(
                        activity,
                        segment.speakerName,
                        segment.speaker,
                        judgments
                    ),
                    segment.content.orEmpty()
                )
            }
        // The snapshot taken here is what isCurrent compares against, both now and later.
        val sourceAudio = card.payload.info.audioRef?.copy()
        val selectedAnalysis = if (options.kind == ExportContentKind.ANALYSIS)
            activity.selectedAnalysisExport() else null
        if (options.kind == ExportContentKind.ANALYSIS && selectedAnalysis == null) {
            Toast.makeText(activity, R.string.export_analysis_unavailable, Toast.LENGTH_SHORT).show()
            return null
        }
        // Also passes when the analysis selection is unchanged since the snapshot above.
        if (!isCurrent(card, sourceAudio, options, selectedAnalysis)) return null
        // The primary button is disabled so a second click cannot start a parallel export; the
        // dialog is captured so the runner works on this instance.
        textDialog?.findViewById<View>(R.id.primary_button)?.isEnabled = false
        val dialog = textDialog
        // lifecycleScope cancels the runner if the activity is destroyed; the runner object is
        // built and invoked in one expression.
        return activity.lifecycleScope.launch {
            DetailExportControllerExportText(selectedAnalysis, options, this@DetailExportController, dialog, card, sourceAudio, segments, fileName.orEmpty())()
        }
    }

    /**
     * True only when the audio controller still reports this card id and audio reference as the
     * current page and, for analysis, the selection still equals the one captured earlier.
     */
    internal fun isCurrent(
        card: CardVo,
        sourceAudio: AudioRefData?,
        options: TextExportOptions,
        selectedAnalysis: ExportAnalysis?
    ) = activity.audioController.isPageCurrent(card.card_id, sourceAudio) &&
        (options.kind != ExportContentKind.ANALYSIS || activity.selectedAnalysisExport() == selectedAnalysis)

    internal fun showAudioExportDialog() {
        // Radio order follows the enum's declaration order and the first entry starts checked;
        // only ORIGINAL has a localized label, the rest show the enum name.
        val audioFormats = com.bravavio.aiows.android.trans.export.AudioExportFormat.entries
        val formatGroup = RadioGroup(activity).apply {
            orientation = RadioGroup.VERTICAL
            audioFormats.forEachIndexed { index, format ->
                addView(MaterialRadioButton(activity).apply {
                    id = View.generateViewId()
                    text = if (format == com.bravavio.aiows.android.trans.export.AudioExportFormat.ORIGINAL) {
                        activity.getString(R.string.export_audio_original)
                    } else {
                        format.name
                    }
                    isChecked = index == 0
                })
            }
        }
        // The title is passed through even when null, so the default name may be just the date
        // part.
        val fileName = createFileNameInput(
            ExportContentResolver.prependDate(activity.mCard, sanitizeExportFileName(activity.mCard?.title), "-")
        )
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(createFileNameLabel(), matchWrapParams())
            addView(fileName, matchWrapParams())
            addView(formatGroup, matchWrapParams())
        }
        FigDialog.Builder(activity)
            .setTitle(R.string.export_audio_title)
            .setCustomContent(content)
            .setSecondaryAction(android.R.string.cancel)
            .setPrimaryAction(R.string.export_action) {
                // Same index recovery as the text dialog: no checked button falls back to the
                // first format.
                val selectedIndex = (0 until formatGroup.childCount)
                    .indexOfFirst { formatGroup.getChildAt(it).id == formatGroup.checkedRadioButtonId }
                    .coerceAtLeast(0)
                exportAudio(audioFormats[selectedIndex], fileName.text?.toString())
            }
            .show()
    }

    /**
     * Unlike share and delete, the mCardId fallback is not checked for blankness. The export is
     * skipped silently when the audio controller's owner is not current.
     */
    private fun exportAudio(format: com.bravavio.aiows.android.trans.export.AudioExportFormat, baseName: String?) {
        val card = activity.mCard
        val cardId = card?.card_id ?: activity.mCardId
        val sourceAudio = card?.payload?.info?.audioRef?.copy()
        if (!activity.audioController.isOwnerCurrent) return
        var job: Job? = null
        // The progress dialog cannot be dismissed by the user; its cancel button only cancels the
        // job, and the dialog is closed by the finally block below.
        val progress = FigDialog.Builder(activity)
            .setTitle(R.string.export_preparing)
            .setCustomContent(ProgressBar(activity).apply { isIndeterminate = true },
                FigDialog.ContentScrollMode.FIXED_GESTURE)
            .setCancelable(false)
            .setSecondaryAction(R.string.cancel, dismissPolicy = FigDialog.DismissPolicy.NEVER) { job?.cancel() }
            .show()
        job = activity.lifecycleScope.launch {
            try {
                val file = prepareAudioExport(format, baseName, cardId, sourceAudio)
                // A result for a page that has changed meanwhile is dropped without any message.
                if (!activity.audioController.isPageCurrent(cardId, sourceAudio)) {
                    return@launch
                }
                if (file == null) {
                    Toast.makeText(activity, R.string.audio_file_not_found, Toast.LENGTH_SHORT).show()
                } else {
                    // The last lambda repeats the page check, for use while the file is being
                    // delivered.
                    delivery.show(
                        file,
                        AudioExportSourceFormat.mimeType(file.extension),
                        activity.getString(R.string.export_audio_title)
                    ) { activity.audioController.isPageCurrent(cardId, sourceAudio) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Logs only the exception's type.
                Log.e("RecordingDetailV3", "exportAudio error type=${error.javaClass.simpleName}")
                if (!activity.audioController.isPageCurrent(cardId, sourceAudio)) return@launch
                Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, failure and cancellation, so the progress dialog never outlives
                // the job.
                progress.dismiss()
            }
        }
    }

    /**
     * Returns null when the source audio cannot be prepared, the page changed, or external storage
     * is unavailable; the file work runs on the IO dispatcher.
     */
    internal suspend fun prepareAudioExport(
        format: com.bravavio.aiows.android.trans.export.AudioExportFormat,
        fileName: String?,
        cardId: String,
        sourceRef: AudioRefData?
    ): File? {
        val source = activity.audioController.prepareAudioFile(cardId, sourceRef) ?: return null
        if (!activity.audioController.isPageCurrent(cardId, sourceRef)) return null
        return withContext(Dispatchers.IO) {
        val root = activity.getExternalFilesDir("audioFile") ?: return@withContext null
        // A fresh UUID directory per export keeps exports with the same file name apart. If mkdirs
        // fails, check throws IllegalStateException, which exportAudio reports as a failed export.
        val output = File(root, "exports/${UUID.randomUUID()}")
        check(output.mkdirs()) { "Cannot prepare audio export" }
        // ORIGINAL keeps the source's own type, so its extension comes from the file, not the
        // enum.
        val extension = if (format == com.bravavio.aiows.android.trans.export.AudioExportFormat.ORIGINAL) {
            AudioExportSourceFormat.originalType(source).extension
        } else format.extension
        val file = File(output, buildExportFileName(fileName, extension))
        // Write into a temporary file and only publish it once it is complete
        val temporary = File.createTempFile("export-", ".download", output)
        // The finally block always removes the temporary file, including when conversion throws or
        // the job is cancelled.
        try {
            when (format) {
                com.bravavio.aiows.android.trans.export.AudioExportFormat.ORIGINAL -> source.copyTo(temporary, true)
                // A source that is already WAVE is copied as is; any other source is converted.
                com.bravavio.aiows.android.trans.export.AudioExportFormat.WAV -> if (AudioExportSourceFormat.isWave(source)) {
                    source.copyTo(temporary, true)
                } else {
                    WavAudioExporter.convert(source, temporary)
                }
            }
            // Throws if the job was cancelled during the copy, so a cancelled export is never
            // published.
            coroutineContext.ensureActive()
            // The published file is returned only when publishAudioFile reports success, and null
            // otherwise.
            if (activity.audioController.publishAudioFile(temporary, file)) file else null
        } finally {
            temporary.delete()
        }
        }
    }

    /**
     * Maps each content kind to its dialog title string.
     */
    internal fun exportTitle(kind: ExportContentKind) = when (kind) {
        ExportContentKind.TRANSCRIPT -> R.string.export_transcript_title
        ExportContentKind.SUMMARY -> R.string.export_summary_title
        ExportContentKind.ANALYSIS -> R.string.export_analysis_title
    }

    /**
     * Created on demand under the cache directory; check throws IllegalStateException if it
     * neither exists nor can be created.
     */
    internal fun exportDirectory(): File =
        File(activity.cacheDir, "export").also {
            check(it.exists() || it.mkdirs()) { "Cannot create export directory" }
        }

    /**
     * Fixed labels that are not localized.
     */
    private fun displayName(format: TextExportFormat) = when (format) {
        TextExportFormat.TXT -> "TXT"
        TextExportFormat.MARKDOWN -> "Markdown"
        TextExportFormat.DOCX -> "DOCX"
        TextExportFormat.PDF -> "PDF"
    }

    private fun createFileNameLabel() = TextView(activity).apply {
        setText(R.string.export_file_name_label)
        setPadding(0, 0, 0, (8 * resources.displayMetrics.density).toInt())
    }

    /**
     * Select-all on focus lets typing replace the suggested name at once.
     */
    private fun createFileNameInput(defaultName: String) = EditText(activity).apply {
        setText(defaultName)
        setSelectAllOnFocus(true)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        setSingleLine(true)
        background = context.getDrawable(R.drawable.bg_fig_dialog_input)
        val horizontal = (12 * resources.displayMetrics.density).toInt()
        val vertical = (10 * resources.displayMetrics.density).toInt()
        setPadding(horizontal, vertical, horizontal, vertical)
    }

    private fun matchWrapParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    /**
     * Resolves the id the same way as showShareSheet. The sample-card flag is passed as 1 or 0,
     * and after deletion the callback finishes the activity.
     */
    internal fun confirmDeleteCard() {
        val card = activity.mCard
        val id = card?.card_id?.takeIf { it.isNotBlank() }
            ?: activity.mCardId.takeIf { it.isNotBlank() }
        if (id.isNullOrBlank()) {
            ToastHelper.showMessage(activity, R.string.home_card_delete_failed)
            return
        }
        CardDeletionSheet.show(activity, listOf(id), if (activity.isSampleCard) 1 else 0, card?.title) { request ->
            CardDeletionHelper.deleteCard(activity, id, request) { activity.finish() }
        }
    }

}
