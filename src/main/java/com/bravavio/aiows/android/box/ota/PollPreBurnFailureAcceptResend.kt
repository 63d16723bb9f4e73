package com.bravavio.aiows.android.box.ota

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to acceptResend on an OtaController receiver; invoke casts the receiver, so
 * binding any other type throws.
 */
internal class PollPreBurnFailureAcceptResend(boundReceiver: Any?)
    : FunctionReferenceImpl(1, boundReceiver, OtaController::class.java, "acceptResend", "acceptResend(I)Lcom/bravavio/aiows/android/box/ota/OtaTimerFrameSender\$Failure;", 0), (Int) -> OtaTimerFrameSender.Failure? {
    override fun invoke(p1: Int): OtaTimerFrameSender.Failure? = (receiver as OtaController).acceptResend(p1)
}
