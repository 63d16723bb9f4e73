/*
 * Shows a card's recording-mode label and icon, or hides the whole mode group when there is no
 * mode.
 */
@file:JvmName("RecordingModePresentationKt")

package com.bravavio.aiows.android.home.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.bravavio.aiows.android.R

internal fun bindRecordingMode(root: View, mode: RecordingModePresentation?) {
    root.findViewById<View>(R.id.cardModeGroup).isVisible = mode != null
    // Returning here leaves the label and icon views untouched while the group is hidden.
    if (mode == null) return
    root.findViewById<TextView>(R.id.card_mode).setText(mode.labelRes)
    root.findViewById<ImageView>(R.id.card_mode_icon).setImageResource(mode.iconRes)
}
