package com.bravavio.aiows.android.box.ota

/** 原样返回事件。 */
internal suspend fun passThroughEvent(event: OtaStateMachine.Event): OtaStateMachine.Event =
    event
