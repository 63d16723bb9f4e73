/*
 * Collects meeting states and hands each one straight to the activity's meeting renderer, keeping
 * no state itself.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlinx.coroutines.flow.FlowCollector

/**
 * onCreate 的会议状态收集器。
 * @constructor 绑定活动引用
 */
private class MeetingStateCollector(
    private val activity: ProDemoActivity,
) : FlowCollector<ProMeetingState> {

    /**
     * 透传会议状态给渲染
     */
    override suspend fun emit(value: ProMeetingState) {
        activity.renderMeeting(value)
    }
}
