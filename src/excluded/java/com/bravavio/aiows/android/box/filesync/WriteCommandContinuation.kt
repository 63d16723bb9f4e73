/*
 * Keeps the suspended frame of writeCommand in five untyped saved slots, plus the label and the
 * last result. Each resume records the result, sets label's sign bit and calls writeCommand again,
 * passing null for the first four arguments.
 */
package com.bravavio.aiows.android.box.filesync

internal class WriteCommandContinuation(
    private val session: Mr20WifiImportTransport.ActiveSession,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var spill0: Any? = null
    var spill1: Any? = null
    var spill2: Any? = null
    var spill3: Any? = null
    var spill4: Any? = null
    var label: Int = 0
    var result: Result<Any?>? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return session.writeCommand(null, null, null, null, this)
    }
}
