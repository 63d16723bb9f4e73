/*
 * Shows a processing stage on a TextView as its text plus a start-side icon tinted with the text
 * colors, or clears that icon.
 */
@file:JvmName("HomeProcessingStageKt")

package com.bravavio.aiows.android.home.adapter

import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.bravavio.aiows.android.R

internal fun TextView.bindProcessingStage(stage: HomeProcessingStage?) {
    if (stage == null) {
        // Clearing removes only the drawables: the current text, padding and tint stay, so the
        // caller must hide or reset the text.
        clearProcessingStage()
        return
    }
    setText(stage.label)
    setCompoundDrawablesRelativeWithIntrinsicBounds(stage.icon, 0, 0, 0)
    compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.home_card_stage_icon_gap)
    TextViewCompat.setCompoundDrawableTintList(this, textColors)
}

internal fun TextView.clearProcessingStage() {
    setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
}
