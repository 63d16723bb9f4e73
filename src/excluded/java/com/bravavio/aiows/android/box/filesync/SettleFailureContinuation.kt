/*
 * Keeps the suspended frame of settleFailure: two saved flags, the suspension label and the last
 * result. On each resume it stores the result, sets the sign bit of label and re-enters
 * settleFailure with itself.
 */
package com.bravavio.aiows.android.box.filesync

internal class SettleFailureContinuation(
    private val session: Mr20WifiImportTransport.ActiveSession,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var flag0: Boolean = false
    var flag1: Boolean = false
    var label: Int = 0
    var result: Result<Any?>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return session.settleFailure(this)
    }
}
