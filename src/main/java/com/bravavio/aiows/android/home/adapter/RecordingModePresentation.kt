/*
 * Maps a recording-mode string to the label and icon shown on a home card.
 */
package com.bravavio.aiows.android.home.adapter

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.RecordingSource

internal enum class RecordingModePresentation(
    @field:StringRes val labelRes: Int,
    @field:DrawableRes val iconRes: Int,
) {
    SMART(R.string.recording_mode_auto, R.drawable.ic_recording_mode_auto),
    MANUAL(R.string.recording_mode_manual, R.drawable.ic_recording_mode_manual);

    companion object {
        /**
         * The match is exact and case-sensitive, so "Smart" or null gives null.
         */
        fun fromSource(value: String?): RecordingModePresentation? = when (value) {
            "smart" -> SMART
            "manual" -> MANUAL
            else -> null
        }

        /**
         * Only band recordings show a mode; any other source, null included, gives null, which
         * hides the mode group.
         */
        fun forHome(
            source: RecordingSource?,
            value: String?,
        ): RecordingModePresentation? =
            if (source == RecordingSource.BAND) fromSource(value) else null
    }
}
