package com.bravavio.aiows.android.home.view

import com.bravavio.aiows.android.box.filesync.ImportTask

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the current import task to the device status view and the MR20 completion handler. */
private class ImportTaskCollector(private val fragment: HomeFragment) :
    FlowCollector<ImportTask?> {
    override suspend fun emit(value: ImportTask?) {
        // The import task is passed, null included, to both the status view and the MR20
        // completion handler.
        fragment.deviceStatusView.setImportTask(value)
        fragment.notifyMr20ImportCompleted(value)
    }
}
