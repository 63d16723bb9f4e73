package com.bravavio.aiows.android.box.ota

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to pollPreBurnFailure; a null result means no failure is pending.
 */
internal class SendTimerFramesPollFailure(boundReceiver: Any?) : FunctionReferenceImpl(0, boundReceiver, OtaController::class.java, "pollPreBurnFailure", "pollPreBurnFailure()Lcom/bravavio/aiows/android/box/ota/OtaTimerFrameSender\$Failure;", 0), () -> OtaTimerFrameSender.Failure? {
    override fun invoke(): OtaTimerFrameSender.Failure? = (receiver as OtaController).pollPreBurnFailure()
}
