package com.bravavio.aiows.android.box.ota

import com.ralsanix.ai.box.sdk.protocol.McuMessage
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Drains pending pre-burn signals without suspending and classifies the first failure.
 *
 * Successful writes are consumed; a failed write, a disconnect or a link error fail at once.
 * A resend request asks [onResend] for a failure, `null` meaning it was handled. A rejection
 * message or [McuMessage.WifiOtaErr] is reported to `onRejection` and fails with
 * [OtaTimerFrameSender.Failure.DEVICE_REJECTED]. Returns `null` once the channel is empty.
 */
internal object OtaPreBurnSignals {

    internal fun pollFailure(
        signals: ReceiveChannel<OtaController.Sig>,
        isRejected: (McuMessage) -> Boolean,
        onRejection: (McuMessage) -> Unit,
        onResend: (Int) -> OtaTimerFrameSender.Failure?,
    ): OtaTimerFrameSender.Failure? {
        while (true) {
            val signal = signals.tryReceive().getOrNull() ?: return null
            when (signal) {
                is OtaController.Sig.Write -> if (!signal.ok) {
                    return OtaTimerFrameSender.Failure.CALLBACK_FAILED
                }
                is OtaController.Sig.Disconnected -> return OtaTimerFrameSender.Failure.DISCONNECTED
                is OtaController.Sig.Error -> return OtaTimerFrameSender.Failure.LINK_ERROR
                is OtaController.Sig.Resend -> {
                    onResend(signal.index)?.let { return it }
                }
                is OtaController.Sig.Mcu -> {
                    if (isRejected(signal.msg) || signal.msg is McuMessage.WifiOtaErr) {
                        onRejection(signal.msg)
                        return OtaTimerFrameSender.Failure.DEVICE_REJECTED
                    }
                }
                else -> Unit
            }
        }
    }
}
