/*
 * Writes each event as a warning log, adding the detail after a colon when one is given.
 */
package com.bravavio.aiows.android.common.service

import android.util.Log
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics
import com.bravavio.aiows.android.common.privacy.UserVisibleIssue

/**
 * Logs recording events; user-visible ones are also reported to diagnostics.
 */
object RecordingTelemetry {
    private const val TAG = "RecordingTelemetry"

    /**
     * Matched by exact name; events listed here also file a recording-stage phone issue with
     * diagnostics, which gets neither the event name nor the detail, while other events are only
     * logged.
     */
    private val USER_VISIBLE = setOf(
        "mic_busy",
        "initial_card_failed",
        "stop_card_failed",
        "language_switch_audio_lost",
    )

    fun report(event: String, detail: String? = null) {
        Log.w(TAG, if (detail != null) "$event: $detail" else event)
        if (event in USER_VISIBLE) {
            EmasDiagnostics.reportUserVisibleIssue(
                UserVisibleIssue(
                    stage = UserVisibleIssue.Stage.RECORDING,
                    product = UserVisibleIssue.Product.PHONE,
                ),
            )
        }
    }
}
