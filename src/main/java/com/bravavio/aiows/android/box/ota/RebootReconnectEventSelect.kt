/*
 * Resolves the post-reboot wait into Reconnected or ReconnectFailed by racing a connection-state
 * watcher against a sigs reader, both children of the caller's scope.
 */
package com.bravavio.aiows.android.box.ota

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

/**
 * 重启后的连接状态 / sigs 选择：在 `select` 里并行等两路。
 *
 * - 连接状态回到 CONNECTED → [OtaStateMachine.Event.Reconnected]；
 * - sigs `Sig.Error` → [OtaStateMachine.Event.ReconnectFailed]。
 *
 * 谁先到谁赢；结束后两路都取消。
 */
internal class RebootReconnectEventSelect(
    private val controller: OtaController,
) {
    suspend operator fun invoke(scope: CoroutineScope): OtaStateMachine.Event {
        val connected = scope.async { RebootConnectedWait(controller).await() }
        // Any non-Error sig read here during the race is dropped.
        val failed = scope.async { RebootReconnectFailedWait(controller).await() }
        return try {
            select {
                connected.onAwait { RebootReconnectedArm().invoke(it) }
                failed.onAwait { RebootReconnectFailedArm().invoke(it) }
            }
        } finally {
            // This stops the losing wait, including the sigs loop, which has no exit except an
            // Error.
            connected.cancel()
            failed.cancel()
        }
    }
}
