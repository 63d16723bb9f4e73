/*
 * Collects lists of pending device deletion tasks and, on each emission, triggers a recovery
 * listing through the controller without reading the list's contents.
 */
package com.bravavio.aiows.android.home.multiselect

import com.bravavio.aiows.android.box.filesync.DeviceDeletionTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class DeviceDeletionCollector(
    private val scope: CoroutineScope,
    private val controller: HomeMultiSelectController,
) : FlowCollector<List<DeviceDeletionTask>> {
    override suspend fun emit(pending: List<DeviceDeletionTask>) {
        // Rescans the recovery journal on each change; failures are ignored.
        runCatching { controller.recovery.list() }
    }
}
