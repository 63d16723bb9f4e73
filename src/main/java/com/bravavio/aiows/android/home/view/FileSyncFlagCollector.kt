/*
 * Both true and false file-sync flags re-render the DeviceStatusView.
 */
package com.bravavio.aiows.android.home.view

import kotlinx.coroutines.flow.FlowCollector

internal class FileSyncFlagCollector(private val v: DeviceStatusView) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        v.render()
    }
}
