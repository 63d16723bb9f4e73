/*
 * Runs one cancellation-cleanup step for a session as a resumable state machine. It sends a
 * cleanup command and, only if the send succeeds, waits for a matching control reply. It then logs
 * the outcome as a teardown step and returns whether the step was confirmed.
 */
package com.bravavio.aiows.android.box.filesync

import kotlin.Unit
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

internal class SettleCancellationLambda(
    private val session: Mr20WifiImportTransport.ActiveSession,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(1, completion), kotlin.jvm.functions.Function1<kotlin.coroutines.Continuation<Boolean>, Any?> {
    /**
     * 0 means the step has not started and 1 means it is waiting in awaitCleanupControl; any other
     * value makes invokeSuspend fail with an error.
     */
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val success = when (label) {
            0 -> {
                result.getOrThrow()
                if (!session.sendCleanupCommand("YJJ_BLE&STE")) {
                    false
                } else {
                    // label is set before the wait so that, if the wait suspends, the later resume
                    // enters branch 1 and reads the reply from result.
                    label = 1
                    val confirmed = session.awaitCleanupControl("YJJ_DEV&STE&0", 5_000, this as kotlin.coroutines.Continuation<Any?>)
                    if (confirmed === suspended) return suspended
                    confirmed as Boolean
                }
            }

            1 -> result.getOrThrow() as Boolean
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        // A failed send is logged the same way as an unconfirmed reply: TIMEOUT with errorClass
        // ste_zero_not_confirmed.
        session.diagnostics.teardownStep(
            session.file,
            "ste_zero_after_cancel",
            elapsedMs = session.elapsedMs(),
            result = if (success) com.bravavio.aiows.android.common.log.TransferResult.SUCCESS else com.bravavio.aiows.android.common.log.TransferResult.TIMEOUT,
            errorClass = if (success) null else "ste_zero_not_confirmed",
        )
        return success
    }

    override fun create(completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<Unit> {
        return SettleCancellationLambda(session, completion as kotlin.coroutines.Continuation<Any?>) as kotlin.coroutines.Continuation<Unit>
    }

    override fun invoke(continuation: kotlin.coroutines.Continuation<Boolean>): Any? {
        // Each invoke builds a fresh instance, so every call starts at label 0 and does not reuse
        // this object's state.
        return (create(continuation) as SettleCancellationLambda).invokeSuspend(Result.success(Unit))
    }
}
