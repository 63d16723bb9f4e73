package com.bravavio.aiows.android.box.ota

/**
 * 重连 `select` 的 sigs `Error` 分支：原样返回 [OtaStateMachine.Event.ReconnectFailed]。
 */
internal class RebootReconnectFailedArm {
    /**
     * Passes the failure event through unchanged so both select branches yield the same Event
     * type.
     */
    suspend operator fun invoke(failed: OtaStateMachine.Event.ReconnectFailed): OtaStateMachine.Event = failed
}
