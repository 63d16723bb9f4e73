/*
 * Implements EmasSdkIo on top of the Aliyun EMAS APM SDK. start builds the options with crash
 * analysis, adds remote logging when a secret is present, starts the SDK and keeps the result in a
 * volatile field. Every other method hands its work directly to Apm, ApmRemoteLog,
 * ApmCrashAnalysis or LogcatRemoteForwarder.
 */
package com.bravavio.aiows.android.common.privacy

import android.app.Application
import com.aliyun.emas.apm.Apm
import com.aliyun.emas.apm.ApmOptions
import com.aliyun.emas.apm.crash.ApmCrashAnalysis
import com.aliyun.emas.apm.crash.ApmCrashAnalysisComponent
import com.aliyun.emas.apm.remote.log.ApmRemoteLog
import com.aliyun.emas.apm.remote.log.ApmRemoteLogComponent
import com.bravavio.aiows.android.common.log.LogcatRemoteForwarder
import kotlin.jvm.Volatile

internal object RealEmasSdkIo : EmasSdkIo {
    /**
     * The field is volatile so that other threads calling startResult see the value start wrote;
     * it stays null until start has stored a result.
     */
    @Volatile
    private var sdkStartResult: Boolean? = null

    override fun startResult(): Boolean? =
        sdkStartResult

    override fun isConfigured(): Boolean = "".isNotEmpty()

    override fun start(application: Application): Boolean {
        val builder = ApmOptions.Builder()
            .setApplication(application)
            .setAppKey("")
            .setAppSecret("")
            .addComponent(ApmCrashAnalysisComponent::class.java)

        // Remote logging is enabled only when an RSA secret is configured.
        val remoteLog = "".isNotEmpty()
        if (remoteLog) {
            builder
                .setAppRsaSecret("")
                .addComponent(ApmRemoteLogComponent::class.java)
        }

        Apm.preStart(builder.build())
        val started = Apm.start()
        sdkStartResult = started
        // The result is stored before this check runs, so startResult() reports the outcome
        // whichever way the check goes.
        requireSdkStarted(started)
        // Returns whether remote logging was enabled, not whether the SDK started; that outcome is
        // read through startResult().
        return remoteLog
    }

    override fun setUserId(userId: String?) = Apm.setUserId(userId)

    /**
     * 'E', 'F' and 'A' map to error and 'W' maps to warning; every other char, such as 'D' or 'V',
     * is sent as info, all under the "Hera" module.
     */
    override fun log(level: Char, tag: String, message: String) =
        when (level) {
            'E', 'F', 'A' -> ApmRemoteLog.e("Hera", tag, message)
            'W' -> ApmRemoteLog.w("Hera", tag, message)
            else -> ApmRemoteLog.i("Hera", tag, message)
        }

    /**
     * Wraps the summary in an exception and records it with crash analysis rather than the remote
     * log.
     */
    override fun reportVisibleIssue(summary: String) =
        ApmCrashAnalysis.getInstance().recordException(userVisibleIssueException(summary))

    override fun flush(traceId: String) {
        ApmRemoteLog.positiveUploadLog(traceId)
    }

    override fun startForwarder(permit: DiagnosticsConsent.Permit) =
        LogcatRemoteForwarder.start(permit)
}
