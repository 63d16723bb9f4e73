package com.bravavio.aiows.android.common.feedback

import android.util.Log

import com.bravavio.aiows.android.common.privacy.DiagnosticsConsent
import com.bravavio.aiows.android.common.privacy.EmasDiagnostics

/** Best-effort diagnostic line, mirrored to EMAS under the given permit. */
internal object FeedbackDiagnosticLog {
    private const val TAG = "FeedbackDiagnostics"

    fun write(line: String, permit: DiagnosticsConsent.Permit?) {
        // Logcat failure is ignored so the EMAS mirror is still attempted.
        runCatching { Log.d(TAG, line) }
        EmasDiagnostics.log(permit, 'I', TAG, line)
    }
}
