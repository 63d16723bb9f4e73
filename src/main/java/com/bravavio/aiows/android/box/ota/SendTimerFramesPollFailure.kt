/*
 * Casts the stored receiver to OtaController and returns its pollPreBurnFailure result, which may
 * be null.
 */
package com.bravavio.aiows.android.box.ota

internal class SendTimerFramesPollFailure(private val receiver: Any?) : () -> OtaTimerFrameSender.Failure? {
    override fun invoke(): OtaTimerFrameSender.Failure? = (receiver as OtaController).pollPreBurnFailure()
}
