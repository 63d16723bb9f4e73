package com.bravavio.aiows.android.box.ota

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ReceiveChannel

internal object OtaVerificationSignals {

    /**
     * Drains queued signals and stops at the first disconnect, so the next verification step
     * cannot start against a link that has already gone away.
     */
    fun discardOldReplies(signals: ReceiveChannel<OtaController.Sig>): OtaController.Sig.Disconnected? {
        // Returns null once the channel is empty, having dropped every non-disconnect signal read
        // so far.
        while (true) {
            when (val signal = signals.tryReceive().getOrNull() ?: return null) {
                is OtaController.Sig.Disconnected -> return signal
                else -> Unit
            }
        }
    }

    suspend fun awaitVersionReply(
        signals: ReceiveChannel<OtaController.Sig>,
        target: OtaTarget,
        timeoutMs: Long,
    ): OtaController.Sig? = withTimeoutOrNull(timeoutMs) {
        // Waits for a version reply or a disconnect and drops every other signal, so a timeout
        // yields null rather than a stale reply.
        while (true) {
            when (val signal = signals.receive()) {
                is OtaController.Sig.Disconnected -> return@withTimeoutOrNull signal
                is OtaController.Sig.Mcu -> if (target.versionOf(signal.msg) != null) return@withTimeoutOrNull signal
                else -> Unit
            }
        }
        // Only there to give the lambda a nullable result type; the loop leaves solely by
        // returning or by the timeout.
        @Suppress("UNREACHABLE_CODE")
        null
    }
}
