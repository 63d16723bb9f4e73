/*
 * Reads sigs until an Error arrives, then logs it and returns ReconnectFailed. It ends only by
 * that return or by cancellation.
 */
package com.bravavio.aiows.android.box.ota

import android.util.Log

/**
 * sigs 接收：只在收到 `Error` 时结束；其他 Sig 被读出后跳过。
 */
internal class RebootReconnectFailedWait(
    private val controller: OtaController,
) {
    suspend fun await(): OtaStateMachine.Event.ReconnectFailed {
        while (true) {
            val sig = controller.sigs.receive()
            if (sig is OtaController.Sig.Error) {
                Log.w("OtaController", "OTA 重连失败: ${sig.message}")
                return OtaStateMachine.Event.ReconnectFailed
            }
        }
    }
}
