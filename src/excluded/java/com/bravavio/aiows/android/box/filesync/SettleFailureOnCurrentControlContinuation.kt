/*
 * Keeps the suspended frame of settleFailureOnCurrentControl: one saved Int, the label and the
 * last result. On each resume it records the result, sets label's sign bit and calls
 * settleFailureOnCurrentControl again with itself.
 */
package com.bravavio.aiows.android.box.filesync

internal class SettleFailureOnCurrentControlContinuation(
    private val session: Mr20WifiImportTransport.ActiveSession,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var state0: Int = 0
    var label: Int = 0
    var result: Result<Any?>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return session.settleFailureOnCurrentControl(this)
    }
}
