/*
 * Wraps teardownPollutedSession of one ActiveSession as a bound suspend function reference that
 * takes only a continuation. The receiver is fixed at construction, so the teardown can be handed
 * over as a plain Function1 value.
 */
package com.bravavio.aiows.android.box.filesync

internal class TeardownPollutedSessionRef(
    session: Mr20WifiImportTransport.ActiveSession,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    session,
    Mr20WifiImportTransport.ActiveSession::class.java,
    "teardownPollutedSession",
    "teardownPollutedSession(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
), kotlin.jvm.functions.Function1<kotlin.coroutines.Continuation<Boolean>, Any?>, kotlin.coroutines.jvm.internal.SuspendFunction {
    override fun invoke(continuation: kotlin.coroutines.Continuation<Boolean>): Any? {
        return (receiver as Mr20WifiImportTransport.ActiveSession).teardownPollutedSession(continuation)
    }
}
