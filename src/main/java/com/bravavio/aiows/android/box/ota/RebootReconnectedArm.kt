package com.bravavio.aiows.android.box.ota

/**
 * 重连 `select` 的 connected 分支：原样返回 [OtaStateMachine.Event.Reconnected]。
 */
internal class RebootReconnectedArm {
    /**
     * Returns the same event so the select branch types line up with the failure branch.
     */
    suspend operator fun invoke(reconnected: OtaStateMachine.Event.Reconnected): OtaStateMachine.Event = reconnected
}
