package com.bravavio.aiows.android.box.filesync

import kotlin.Unit
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Per-event callback for the socket reader. It counts body bytes, releases them from the probe,
 * and forwards each event to the transport channel tagged with readerIdentity.
 */
internal class SocketReadEventForwarder(
    private val readBodyBytes: kotlin.jvm.internal.Ref.LongRef,
    private val observed: Mr20WifiPipeProbe,
    private val readerEvents: kotlinx.coroutines.channels.Channel<Mr20WifiImportTransport.WireEvent>,
    private val readerIdentity: Mr20TransferIdentity,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), kotlin.jvm.functions.Function2<Mr20WifiSocketReadEvent, kotlin.coroutines.Continuation<Unit>, Any?> {
    var spill0: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                // The event is stored in spill0 by create before the first step runs.
                val event = spill0 as Mr20WifiSocketReadEvent
                result.getOrThrow()
                val body = event as? Mr20WifiSocketReadEvent.Body
                if (body != null) {
                    // Bytes are counted before the send. The failure message then reports them
                    // even if the send never completes.
                    readBodyBytes.element += body.bytes.size
                    observed.released(body.bytes.size)
                }
                val wireEvent = when (event) {
                    is Mr20WifiSocketReadEvent.Body -> Mr20WifiImportTransport.WireEvent.SocketBody(readerIdentity, event.bytes)
                    Mr20WifiSocketReadEvent.Marker -> Mr20WifiImportTransport.WireEvent.Marker(readerIdentity)
                    is Mr20WifiSocketReadEvent.Quiet -> Mr20WifiImportTransport.WireEvent.SocketQuiet(readerIdentity, event.reusable)
                    is Mr20WifiSocketReadEvent.Failed -> Mr20WifiImportTransport.WireEvent.SocketFailed(readerIdentity, event.reason)
                }
                // Dropping the event reference before suspending lets its buffer be freed while
                // waiting.
                spill0 = null
                label = 1
                // send suspends while the channel is full, so a slow consumer holds back socket
                // reading.
                if (readerEvents.send(wireEvent, this as kotlin.coroutines.Continuation<Any?>) == suspended) return suspended
            }

            1 -> result.getOrThrow()
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * A fresh instance per event keeps concurrent invocations from sharing spill0 or label.
     */
    override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<Unit> {
        val forwarder = SocketReadEventForwarder(readBodyBytes, observed, readerEvents, readerIdentity, completion as kotlin.coroutines.Continuation<Any?>)
        forwarder.spill0 = value
        return forwarder as kotlin.coroutines.Continuation<Unit>
    }

    override fun invoke(event: Mr20WifiSocketReadEvent, continuation: kotlin.coroutines.Continuation<Unit>): Any? {
        return (create(event, continuation) as SocketReadEventForwarder).invokeSuspend(Result.success(Unit))
    }
}
