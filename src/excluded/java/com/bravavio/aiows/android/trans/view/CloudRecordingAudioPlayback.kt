package com.bravavio.aiows.android.trans.view

import com.bravavio.aiows.android.databinding.ActivityFigAudioPlayBinding

fun ActivityFigAudioPlayBinding.setAudioExportAvailable(available: Boolean) {
    figAudioPlayExportBtn.isEnabled = available
    // Disabled button is dimmed to 40% opacity as a visual cue.
    figAudioPlayExportBtn.alpha = if (available) 1.0f else 0.4f
}
