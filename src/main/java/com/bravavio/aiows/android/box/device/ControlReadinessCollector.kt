/*
 * Treats each control readiness emission as a signal to redraw the whole screen, ignoring its
 * Long.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.FlowCollector

internal class ControlReadinessCollector(private val activity: DeviceSettingsActivity) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        activity.renderAll()
    }
}
