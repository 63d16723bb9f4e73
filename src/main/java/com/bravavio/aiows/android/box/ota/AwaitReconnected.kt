/*
 * Builds the post-burn hold's connected branch, which yields Reconnected when the device manager's
 * connection state reaches CONNECTED. With observation off, the branch produces no event.
 */
package com.bravavio.aiows.android.box.ota

import com.bravavio.aiows.android.box.device.ConnectionState
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first

/** 不观察重连时一直挂起，直至被取消。 */
private suspend fun OtaController.awaitReconnected(observeReconnect: Boolean): OtaStateMachine.Event.Reconnected {
    if (observeReconnect) {
        bleDeviceManager.connectionState.first { it == ConnectionState.CONNECTED }
        return OtaStateMachine.Event.Reconnected
    }
    // awaitCancellation returns Nothing, so no code path falls through without an event.
    awaitCancellation()
}

/** 烧录后 hold 阶段的 connected 分支：观察重连时等到 CONNECTED。 */
internal class PostBurnConnectedReceive(
    private val controller: OtaController,
    private val observeReconnect: Boolean,
) {
    suspend operator fun invoke(): OtaStateMachine.Event = controller.awaitReconnected(observeReconnect)
}
