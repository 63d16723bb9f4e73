/*
 * Flow collector that ignores the emitted Unit and re-renders the activity's device card.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceCardCollector(
    private val activity: DeviceFileManagerActivity,
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        activity.renderDeviceCard()
    }
}
