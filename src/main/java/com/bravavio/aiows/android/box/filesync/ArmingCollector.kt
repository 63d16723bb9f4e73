/*
 * Arms the live-recording witness with every emitted list of import connection choices, empty
 * lists included.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.flow.FlowCollector

private object ArmingCollector : FlowCollector<List<DeviceImportConnectionChoice>> {
    override suspend fun emit(connections: List<DeviceImportConnectionChoice>) {
        DeviceImportLiveRecordingWitness.arm(connections)
    }
}
