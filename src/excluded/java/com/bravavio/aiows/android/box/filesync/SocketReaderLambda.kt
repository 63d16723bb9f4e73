package com.bravavio.aiows.android.box.filesync

import kotlin.Unit
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Coroutine body that drains one socket through readMr20WifiSocket. Any read error becomes a
 * SocketFailed event, unless cancellation was requested.
 */
internal class SocketReaderLambda(
    private val transport: Mr20WifiImportTransport,
    private val activeSocket: Mr20WifiSocket,
    private val authoritativeLength: Long,
    private val observed: Mr20WifiPipeProbe,
    private val session: Mr20WifiImportTransport.ActiveSession,
    private val readerEvents: kotlinx.coroutines.channels.Channel<Mr20WifiImportTransport.WireEvent>,
    private val readerIdentity: Mr20TransferIdentity,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<Unit>, Any?> {
    var spill0: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        // Body bytes counted by the forwarder, kept across the suspension for the failure message.
        val body = when (label) {
            0 -> {
                result.getOrThrow()
                // One counter per reader run. It is shared with the forwarder, which increments
                // it.
                kotlin.jvm.internal.Ref.LongRef()
            }

            1 -> spill0 as kotlin.jvm.internal.Ref.LongRef
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        try {
            if (label == 0) {
                // The counter is saved before suspending, so the catch block can still read it
                // after a resume.
                spill0 = body
                label = 1
                if (
                    readMr20WifiSocket(
                        socket = activeSocket,
                        authoritativeLength = authoritativeLength,
                        log = { message, warning -> transport.platform.log(warning, "$message elapsed=${session.elapsedMs()}ms") },
                        nowMs = NowMsRef(transport.platform),
                        observer = observed,
                        sendEvent = SocketReadEventForwarder(body, observed, readerEvents, readerIdentity, null),
                        completion = this as kotlin.coroutines.Continuation<Any?>,
                    ) == suspended
                ) return suspended
            } else {
                result.getOrThrow()
            }
        } catch (error: Throwable) {
            // After a requested cancellation, read errors are expected. They are neither logged
            // nor forwarded.
            if (!session.cancellationRequested.get()) {
                transport.platform.log(
                    true,
                    "MR20 Wi-Fi socket 读取失败: kind=${error::class.java.simpleName} code=${mr20WifiSocketFailureCode(error)} elapsed=${session.elapsedMs()}ms",
                )
                // trySend never suspends inside the catch. If the channel is full or closed, the
                // failure event is dropped.
                readerEvents.trySend(
                    Mr20WifiImportTransport.WireEvent.SocketFailed(
                        readerIdentity,
                        "socket read failed actual=${body.element} expected=$authoritativeLength",
                    ),
                )
            }
        }
        return Unit
    }

    override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<Unit> {
        return SocketReaderLambda(
            transport,
            activeSocket,
            authoritativeLength,
            observed,
            session,
            readerEvents,
            readerIdentity,
            completion as kotlin.coroutines.Continuation<Any?>,
        ) as kotlin.coroutines.Continuation<Unit>
    }

    override fun invoke(scope: kotlinx.coroutines.CoroutineScope, continuation: kotlin.coroutines.Continuation<Unit>): Any? {
        return (create(scope, continuation) as SocketReaderLambda).invokeSuspend(Result.success(Unit))
    }
}
