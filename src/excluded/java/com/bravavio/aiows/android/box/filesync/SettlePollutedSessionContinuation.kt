/*
 * Keeps the suspended frame of settlePollutedSession: one saved object, one flag, the label and
 * the last result. On resume it stores the result, sets label's sign bit and re-enters with null
 * as the first argument.
 */
package com.bravavio.aiows.android.box.filesync

internal class SettlePollutedSessionContinuation(
    private val session: Mr20WifiImportTransport.ActiveSession,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var spill0: Any? = null
    var flag0: Boolean = false
    var label: Int = 0
    var result: Result<Any?>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return session.settlePollutedSession(null, this)
    }
}
