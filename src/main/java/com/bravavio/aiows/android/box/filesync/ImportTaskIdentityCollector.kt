package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ignores the emitted identity and re-renders so the screen reflects the change.
 */
internal class ImportTaskIdentityCollector(
    private val activity: ImportTaskActivity,
) : FlowCollector<ImportTaskIdentity?> {
    override suspend fun emit(identity: ImportTaskIdentity?) {
        activity.render()
    }
}
