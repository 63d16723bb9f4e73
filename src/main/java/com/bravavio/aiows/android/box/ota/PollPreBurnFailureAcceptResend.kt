/*
 * Casts the stored receiver to OtaController and passes each index to its acceptResend, returning
 * any failure.
 */
package com.bravavio.aiows.android.box.ota

internal class PollPreBurnFailureAcceptResend(private val receiver: Any?)
    : (Int) -> OtaTimerFrameSender.Failure? {
    override fun invoke(index: Int): OtaTimerFrameSender.Failure? = (receiver as OtaController).acceptResend(index)
}
