/*
 * Builds and shows a "more actions" bottom sheet entirely in code. The sheet has a title bar with
 * a close button, followed by white rounded groups of rows. Nullable callbacks decide which rows
 * appear. Translation, AI-note regeneration and retranscription share a first group that is added
 * only if at least one of them is present. Share and export form a second group that is always
 * added. Delete, when given, sits alone in a last group with the destructive color. Each row
 * closes the dialog before running its action, and the sheet is forced open to its full height
 * after it is shown.
 */
package com.bravavio.aiows.android.trans.view.detail

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.bravavio.aiows.android.R

object RecordingCompactActions {

    fun show(
        context: Context,
        onShare: (() -> Unit)?,
        onExport: () -> Unit,
        onTranslation: (() -> Unit)?,
        aiNoteGeneration: RecordingMoreActionSheet.AiNoteGeneration?,
        retranscribe: RecordingMoreActionSheet.Retranscribe?,
        onDelete: (() -> Unit)?
    ) {
        // This conversion truncates. For example, 24 at density 2.75 gives 66, and 13 at the same
        // density gives 35.
        fun dp(value: Int) = (context.resources.displayMetrics.density * value).toInt()
        val dialog = BottomSheetDialog(
            context,
            com.bravavio.aiows.android.R.style.Theme_AIOws_BottomSheet
        )
        // root holds all content and is wrapped in a ScrollView at the end, so a tall list can
        // scroll.
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(16), dp(24), dp(24))
            setBackgroundResource(R.drawable.bg_fig_sheet_rounded)
        }

        // Title bar: the weighted title takes the remaining width beside a fixed 44dp close
        // button.
        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                TextView(context).apply {
                    setText(R.string.fig_action_sheet_more_title)
                    gravity = Gravity.CENTER_VERTICAL
                    textSize = 17f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.color_text_title))
                },
                LinearLayout.LayoutParams(0, dp(44), 1f)
            )
            addView(
                ImageButton(context).apply {
                    setImageResource(R.drawable.ic_fig_sheet_close)
                    setBackgroundColor(Color.TRANSPARENT)
                    contentDescription = context.getString(android.R.string.cancel)
                    setOnClickListener { dialog.dismiss() }
                },
                LinearLayout.LayoutParams(dp(44), dp(44))
            )
        })

        // Each call creates a new section and appends it to root at once with a 12dp top gap, so
        // sections appear in the order they are created.
        fun group() = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(10).toFloat()
            }
        }.also {
            root.addView(
                it,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(12) }
            )
        }

        // Adds one full-width row to the given section. A null action still shows the row, but
        // disabled and dimmed to 40% alpha.
        fun row(
            parent: LinearLayout,
            id: Int,
            title: Int,
            icon: Int,
            action: (() -> Unit)?,
            destructive: Boolean = false
        ) {
            parent.addView(TextView(context).apply {
                this.id = id
                setText(title)
                // When the retranscribe action is null, its row gets a second line with the
                // processing text.
                if (title == R.string.retranscribe_action && action == null) {
                    text = "${text}\n${context.getString(R.string.retranscribe_entry_processing)}"
                }
                textSize = 15f
                gravity = Gravity.CENTER_VERTICAL
                minHeight = dp(52)
                setPadding(dp(16), dp(12), dp(16), dp(12))
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (destructive) R.color.fig_note_menu_delete else R.color.color_text_title
                    )
                )
                compoundDrawablePadding = dp(12)
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
                // A disabled view does not deliver clicks, so the listener below only fires for
                // rows that have an action.
                isEnabled = action != null
                alpha = if (action == null) 0.4f else 1f
                isFocusable = true
                setOnClickListener {
                    // The sheet is closed first, then the action runs.
                    dialog.dismiss()
                    action?.invoke()
                }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        // Without this check, an empty white section would be added when none of the three actions
        // is supplied.
        if (onTranslation != null || aiNoteGeneration != null || retranscribe != null) {
            group().also {
                onTranslation?.let { action ->
                    row(
                        it,
                        R.id.recordingMoreTranslation,
                        R.string.meeting_translation_view,
                        R.drawable.ic_meeting_translation,
                        action
                    )
                }
                aiNoteGeneration?.let { action ->
                    row(
                        it,
                        R.id.recordingMoreAiNoteGeneration,
                        R.string.ai_note_regenerate,
                        R.drawable.ic_ai_msg_regenerate,
                        action.onClick
                    )
                }
                retranscribe?.let { action ->
                    row(
                        it,
                        R.id.recordingMoreRetranscribe,
                        R.string.retranscribe_action,
                        R.drawable.ic_recording_more_retranscribe,
                        action.onClick
                    )
                }
            }
        }
        group().also {
            onShare?.let { action ->
                row(
                    it,
                    R.id.recordingMoreShare,
                    R.string.home_card_menu_share,
                    R.drawable.ic_fig_recording_menu_share,
                    action
                )
            }
            // The export row is always shown, because onExport is non-null.
            row(
                it,
                R.id.recordingMoreExport,
                R.string.detail_more_export_title,
                R.drawable.ic_recording_more_summary,
                onExport
            )
        }
        // Delete goes last, in its own section, with destructive set to true for the delete color.
        onDelete?.let {
            group().also { section ->
                row(
                    section,
                    R.id.recordingMoreDelete,
                    R.string.fig_recording_menu_delete,
                    R.drawable.ic_fig_note_menu_delete,
                    it,
                    true
                )
            }
        }
        dialog.setContentView(ScrollView(context).apply { addView(root) })
        dialog.show()
        // The Material sheet container only exists after show(). Setting it to expanded avoids the
        // default partial height that would hide the lower rows. A missing container is silently
        // ignored.
        dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            ?.let {
                BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
            }
    }
}
