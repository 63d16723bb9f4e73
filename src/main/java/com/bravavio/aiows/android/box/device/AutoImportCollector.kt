/*
 * Refreshes only the automatic import section on each preference change, ignoring the emitted
 * Long.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.flow.FlowCollector

internal class AutoImportCollector(private val activity: DeviceSettingsActivity) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        activity.renderAutomaticImport()
    }
}
