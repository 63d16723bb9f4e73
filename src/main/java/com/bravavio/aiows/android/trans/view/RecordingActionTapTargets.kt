package com.bravavio.aiows.android.trans.view

import android.view.View

/**
 * Makes tapping a label act like tapping its icon, only while the icon is enabled.
 */
internal object RecordingActionTapTargets {
    fun linkLabelToIcon(icon: View, label: View) {
        label.setOnClickListener {
            if (icon.isEnabled) icon.performClick()
        }
    }
}
