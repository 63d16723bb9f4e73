package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.filesync.ImportTaskIdentity

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the device status and the device file review count when the import task identity changes. */
internal class ImportTaskIdentityCollector(private val fragment: HomeFragment) :
    FlowCollector<ImportTaskIdentity?> {
    /**
     * The identity is unused; only a change in the emitted value prompts these refreshes, null
     * included.
     */
    override suspend fun emit(value: ImportTaskIdentity?) {
        fragment.deviceStatusView.refreshDeviceStatus()
        fragment.refreshDeviceFileReviewCount()
    }
}
