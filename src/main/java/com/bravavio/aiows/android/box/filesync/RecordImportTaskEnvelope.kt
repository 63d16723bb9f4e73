/*
 * Builds a callback that hands each envelope it receives to the store's record method.
 */
package com.bravavio.aiows.android.box.filesync

private fun RecordImportTaskEnvelope(store: DeviceLastSyncStore): (ImportTaskEnvelope) -> Unit = {
    store.record(it)
}
