/*
 * Suspends until the connection state flow emits CONNECTED, then returns the Reconnected event.
 */
package com.bravavio.aiows.android.box.ota

import kotlinx.coroutines.flow.first

/**
 * 重连等待：等 `bleDeviceManager` 的连接状态回到 CONNECTED。
 */
internal class RebootConnectedWait(
    private val controller: OtaController,
) {
    suspend fun await(): OtaStateMachine.Event.Reconnected {
        // The matching value is discarded; only its arrival matters.
        controller.bleDeviceManager.connectionState.first(ConnectedStateCheck())
        return OtaStateMachine.Event.Reconnected
    }
}
