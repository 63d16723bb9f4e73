/*
 * Reduces the post-burn hold to one state machine event by racing a signal receiver against a
 * connection watcher. Both are launched in the caller's scope, and observeReconnect is passed only
 * to the connection side.
 */
package com.bravavio.aiows.android.box.ota

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

/**
 * 烧录后 hold 阶段的 signal/connected 选择：两路并行等待，先到者胜，结束后两路都取消。
 */
internal class PostBurnHoldEventSelect(
    private val controller: OtaController,
    private val observeReconnect: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope): OtaStateMachine.Event {
        val signalEvent = scope.async { PostBurnSignalReceive(controller)() }
        val connectedEvent = scope.async { PostBurnConnectedReceive(controller, observeReconnect)() }
        return try {
            select {
                signalEvent.onAwait { it }
                connectedEvent.onAwait { it }
            }
        } finally {
            signalEvent.cancel()
            connectedEvent.cancel()
        }
    }
}
