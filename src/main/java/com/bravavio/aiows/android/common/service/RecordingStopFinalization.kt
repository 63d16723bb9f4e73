package com.bravavio.aiows.android.common.service

internal object RecordingStopFinalization {
    /** Audio-only when offline was requested or AI consent was not accepted. */
    fun audioOnly(
        offlineRequested: Boolean,
        aiConsentAccepted: Boolean
    ): Boolean = offlineRequested || !aiConsentAccepted
}
