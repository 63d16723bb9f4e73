/*
 * Builds and shows the recording's bottom-sheet action menu. When an onExport callback is given,
 * it hands a subset of the callbacks to RecordingCompactActions.show and builds nothing itself.
 * Otherwise it inflates the sheet layout. Each optional row is shown or hidden depending on
 * whether its callback or config object was passed, and one row per export action is added to the
 * export list. Every row's click first dismisses the dialog and then runs its callback, and the
 * sheet is forced fully expanded once it appears.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.ItemRecordingMoreExportBinding
import com.bravavio.aiows.android.databinding.SheetRecordingMoreActionsBinding

/** 录音详情使用的分组导出底栏。 */
object RecordingMoreActionSheet {
    /**
     * Opacity for rows that are shown but have no click callback; for example, a Retranscribe with
     * a null onClick stays visible at 40% opacity.
     */
    private const val DISABLED_ALPHA = 0.4f

    /**
     * Two levels of absence: a null Retranscribe hides the row, while a Retranscribe with a null
     * onClick shows it disabled.
     */
    class Retranscribe(val onClick: (() -> Unit)?)

    /**
     * Same hidden-versus-disabled split as Retranscribe, used for the AI note row.
     */
    class AiNoteGeneration(val onClick: (() -> Unit)?)

    /**
     * The three required export callbacks always produce rows on the full sheet; each nullable
     * argument hides its row when null.
     */
    fun show(
        context: Context,
        onExportAudio: () -> Unit,
        onExportTranscript: () -> Unit,
        onExportSummary: () -> Unit,
        onExportAnalysis: (() -> Unit)? = null,
        onShare: (() -> Unit)? = null,
        onFindTranscript: (() -> Unit)? = null,
        onDelete: (() -> Unit)? = null,
        subtitle: CharSequence? = null,
        retranscribe: Retranscribe? = null,
        onTranslation: (() -> Unit)? = null,
        aiNoteGeneration: AiNoteGeneration? = null,
        onExport: (() -> Unit)? = null,
    ) {
        /**
         * On this path onExportAudio, onExportTranscript, onExportSummary, onExportAnalysis,
         * onFindTranscript and subtitle are not passed on, so they have no effect.
         */
        if (onExport != null) {
            RecordingCompactActions.show(
                context = context,
                onShare = onShare,
                onExport = onExport,
                onTranslation = onTranslation,
                aiNoteGeneration = aiNoteGeneration,
                retranscribe = retranscribe,
                onDelete = onDelete,
            )
            return
        }
        val binding = SheetRecordingMoreActionsBinding.inflate(LayoutInflater.from(context))
        /**
         * The dialog is created before any listener is wired because every listener captures it in
         * order to dismiss it.
         */
        val dialog = BottomSheetDialog(context, R.style.Theme_AIOws_BottomSheet)

        binding.recordingMoreTitle.setText(R.string.detail_more_export_title)
        binding.recordingMoreSubtitle.apply {
            // A null subtitle removes the line from layout entirely.
            visibility = if (subtitle == null) View.GONE else View.VISIBLE
            text = subtitle
        }
        binding.recordingMoreAiNoteGeneration.apply {
            visibility = if (aiNoteGeneration == null) View.GONE else View.VISIBLE
            // With no onClick the row is visible but disabled; when aiNoteGeneration itself is
            // null the row is GONE and disabled.
            isEnabled = aiNoteGeneration?.onClick != null
            // Dims the whole row, unlike the retranscribe row, which dims only its icon and title.
            alpha = if (aiNoteGeneration?.onClick != null) 1f else DISABLED_ALPHA
            setOnClickListener {
                dialog.dismiss()
                aiNoteGeneration?.onClick?.invoke()
            }
        }
        binding.recordingMoreTranslation.apply {
            visibility = if (onTranslation == null) View.GONE else View.VISIBLE
            setOnClickListener {
                dialog.dismiss()
                onTranslation?.invoke()
            }
        }
        binding.recordingMoreShare.apply {
            visibility = if (onShare == null) View.GONE else View.VISIBLE
            setOnClickListener {
                dialog.dismiss()
                onShare?.invoke()
            }
        }
        binding.recordingMoreFindTranscript.apply {
            visibility = if (onFindTranscript == null) View.GONE else View.VISIBLE
            setOnClickListener {
                dialog.dismiss()
                onFindTranscript?.invoke()
            }
        }
        binding.recordingMoreRetranscribe.apply {
            visibility = if (retranscribe == null) View.GONE else View.VISIBLE
            // A hidden retranscribe row gets no enabled state, dimming or listener at all.
            if (retranscribe != null) {
                val onClick = retranscribe.onClick
                val disabled = onClick == null
                isEnabled = !disabled
                binding.recordingMoreRetranscribeIcon.alpha = if (disabled) DISABLED_ALPHA else 1f
                binding.recordingMoreRetranscribeTitle.alpha = if (disabled) DISABLED_ALPHA else 1f
                // The extra state label appears only in the disabled case, next to the dimmed icon
                // and title.
                binding.recordingMoreRetranscribeState.visibility =
                    if (disabled) View.VISIBLE else View.GONE
                setOnClickListener {
                    dialog.dismiss()
                    onClick?.invoke()
                }
            }
        }

        val inflater = LayoutInflater.from(context)
        /**
         * List order is display order: audio, transcript and summary, then analysis only when its
         * callback was given.
         */
        val exportActions = listOf(
            ExportAction(
                R.string.recording_more_audio_title,
                R.string.recording_more_audio_formats,
                R.drawable.ic_recording_more_audio,
                onExportAudio,
            ),
            ExportAction(
                R.string.recording_more_transcript_title,
                R.string.recording_more_transcript_formats,
                R.drawable.ic_recording_more_transcript,
                onExportTranscript,
            ),
            ExportAction(
                R.string.recording_more_summary_title,
                R.string.recording_more_summary_formats,
                R.drawable.ic_recording_more_summary,
                onExportSummary,
            ),
        ) + listOfNotNull(
            onExportAnalysis?.let {
                // The analysis row reuses the summary's formats text and icon; only its title
                // differs.
                ExportAction(
                    R.string.export_analysis_title,
                    R.string.recording_more_summary_formats,
                    R.drawable.ic_recording_more_summary,
                    it,
                )
            },
        )
        exportActions.forEachIndexed { index, action ->
            val item = ItemRecordingMoreExportBinding.inflate(
                inflater,
                binding.recordingMoreExportList,
                false,
            )
            item.recordingMoreIconContainer.setBackgroundResource(R.drawable.bg_recording_more_icon)
            item.recordingMoreIcon.setImageResource(action.iconRes)
            item.recordingMoreIcon.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_text_title))
            item.recordingMoreTitle.setText(action.titleRes)
            item.recordingMoreFormats.setText(action.formatsRes)
            // Dividers go only between rows: with four actions lastIndex is 3, so rows 0 to 2 show
            // a divider and the last hides it.
            item.recordingMoreDivider.visibility =
                if (index < exportActions.lastIndex) View.VISIBLE else View.GONE
            item.root.setOnClickListener {
                dialog.dismiss()
                action.onClick()
            }
            // Items are inflated with attachToParent false so the parent's layout params apply,
            // then added here in list order.
            binding.recordingMoreExportList.addView(item.root)
        }

        binding.recordingMoreDelete.apply {
            visibility = if (onDelete == null) View.GONE else View.VISIBLE
            setOnClickListener {
                dialog.dismiss()
                onDelete?.invoke()
            }
        }

        dialog.setContentView(binding.root)
        /**
         * The Material container can only be looked up after the dialog shows, so expansion is
         * done in the show listener.
         */
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet,
            )
            // If the container isn't found, the sheet keeps its default peek behaviour.
            sheet?.let {
                BottomSheetBehavior.from(it).apply {
                    // Skipping the collapsed state means dragging down dismisses the sheet instead
                    // of stopping at peek height.
                    skipCollapsed = true
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
        dialog.show()
    }

    /**
     * Resource ids and the callback for one export row.
     */
    private data class ExportAction(
        val titleRes: Int,
        val formatsRes: Int,
        val iconRes: Int,
        val onClick: () -> Unit,
    )
}
