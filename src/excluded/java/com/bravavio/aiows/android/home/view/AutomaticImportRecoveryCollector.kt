package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.filesync.AutomaticImportRecoveryUi

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the device status view whenever the automatic import recovery state changes. */
class AutomaticImportRecoveryCollector(
    private val fragment: HomeFragment
) : FlowCollector<AutomaticImportRecoveryUi> {
    override suspend fun emit(value: AutomaticImportRecoveryUi) {
        // The emitted value is unused; any recovery state change triggers a full status refresh.
        fragment.deviceStatusView.refreshDeviceStatus()
    }
}
