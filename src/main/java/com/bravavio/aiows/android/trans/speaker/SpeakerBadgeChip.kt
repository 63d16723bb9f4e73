/*
 * Draws a speaker badge on a TextView chip and, for name entries, makes a surrounding view the one
 * tappable, accessible target. bind keeps the last badge in the chip's tag, so binding the same
 * badge again skips all view work. bindPendingNameEntry either writes an unsaved-draft state
 * directly or hands off to bind, then sets up the target from the badge and flags. The draft path
 * stores a string tag, which never equals a badge, so a later bind always redraws.
 */
package com.bravavio.aiows.android.trans.speaker

import android.view.View
import android.widget.TextView
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.utils.dpToPx
import kotlin.math.ceil

internal object SpeakerBadgeChip {
    fun bind(chip: TextView, badge: SpeakerBadge) {
        // An equal tag means the chip already shows this badge.
        if (chip.tag == badge) return
        chip.tag = badge
        chip.visibility = if (badge == SpeakerBadge.NONE) View.GONE else View.VISIBLE
        // Only the two pending states show the confirmation text; every other badge, including
        // NONE (hidden) and VOICEPRINT, gets the AI label.
        chip.setText(
            if (badge.isPending) {
                R.string.speaker_pending_confirmation
            } else {
                R.string.fig_speaker_ai_badge
            }
        )
        chip.contentDescription = chip.text
        // Voiceprint states add an end-side wave icon. Other states clear all compound drawables,
        // so a reused chip drops a leftover icon.
        if (badge.isVoiceprint()) {
            chip.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_fig_voiceprint_wave,
                0,
            )
            chip.compoundDrawablePadding = 3.dpToPx(chip.context)
        } else {
            chip.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    fun bindPendingNameEntry(
        target: View,
        chip: TextView,
        badge: SpeakerBadge,
        name: String,
        editable: Boolean,
        pendingSave: Boolean = false,
        open: () -> Unit,
    ) {
        if (pendingSave) {
            chip.tag = "editor-draft"
            chip.visibility = View.VISIBLE
            chip.setText(R.string.meeting_editor_unsaved)
            chip.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
            chip.contentDescription = chip.text
        } else {
            bind(chip, badge)
        }
        // Only editable rows that are pending or hold an unsaved draft become tappable; for
        // example, an editable VOICEPRINT row stays inert.
        val interactive = editable && (badge.isPending || pendingSave)
        // This is a 44dp minimum touch size, rounded up: at density 2.625 it gives ceil(115.5) =
        // 116 px.
        val touchTarget = ceil(44 * target.resources.displayMetrics.density).toInt()
        target.visibility = if (pendingSave || badge != SpeakerBadge.NONE) {
            View.VISIBLE
        } else {
            View.GONE
        }
        target.minimumHeight = if (interactive) touchTarget else 0
        target.minimumWidth = if (interactive) touchTarget else 0
        target.setOnClickListener(if (interactive) View.OnClickListener { open() } else null)
        target.isClickable = interactive
        target.isFocusable = interactive
        // An interactive target announces the name, the chip text and the confirm-or-edit hint as
        // one comma-joined label.
        target.contentDescription = if (interactive) {
            listOf(
                name,
                chip.text.toString(),
                target.context.getString(R.string.speaker_name_confirm_or_edit),
            ).joinToString(", ")
        } else null
        target.importantForAccessibility = if (interactive) {
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // The chip never takes clicks or focus. When the target is interactive, the chip is hidden
        // from accessibility, so the combined label is read only once.
        chip.setOnClickListener(null)
        chip.isClickable = false
        chip.isFocusable = false
        chip.importantForAccessibility = if (interactive) {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        } else View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    }
}
