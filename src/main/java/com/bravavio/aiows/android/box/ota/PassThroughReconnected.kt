package com.bravavio.aiows.android.box.ota

/** 将重连事件原样作为事件返回。 */
private suspend fun passThroughReconnected(reconnected: OtaStateMachine.Event.Reconnected): OtaStateMachine.Event =
    reconnected
