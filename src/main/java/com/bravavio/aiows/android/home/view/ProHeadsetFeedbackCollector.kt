/*
 * Re-renders the DeviceStatusView on each ProHeadsetFeedback emission, leaving the feedback value
 * itself unread.
 */
package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.device.prodemo.ProHeadsetFeedback
import kotlinx.coroutines.flow.FlowCollector

internal class ProHeadsetFeedbackCollector(private val v: DeviceStatusView) : FlowCollector<ProHeadsetFeedback> {
    override suspend fun emit(value: ProHeadsetFeedback) {
        v.render()
    }
}
