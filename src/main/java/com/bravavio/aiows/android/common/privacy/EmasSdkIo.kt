package com.bravavio.aiows.android.common.privacy

import android.app.Application

internal interface EmasSdkIo {
    fun isConfigured(): Boolean

    /**
     * @return true only when the bundled EMAS SDK accepted the runtime inputs.
     */
    fun start(application: Application): Boolean

    /**
     * The permit is passed in, so forwarding follows the consent captured by the caller.
     */
    fun startForwarder(permit: DiagnosticsConsent.Permit)

    fun setUserId(userId: String?)

    /** Result of the last start, or `null` when it is not known. */
    fun startResult(): Boolean? = null

    fun log(level: Char, tag: String, message: String)

    fun flush(traceId: String)

    /**
     * Sends one category summary through the already-started SDK.
     * The default implementation does nothing.
     */
    fun reportVisibleIssue(summary: String) = Unit
}
