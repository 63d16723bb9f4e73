/*
 * Keeps the suspended frame of throwIfCancellationRequested, which holds only the label and the
 * last result. On resume it stores the result, sets label's sign bit and re-enters that method
 * with itself.
 */
package com.bravavio.aiows.android.box.filesync

internal class ThrowIfCancellationRequestedContinuation(
    private val session: Mr20WifiImportTransport.ActiveSession,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var label: Int = 0
    var result: Result<Any?>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return session.throwIfCancellationRequested(this)
    }
}
