/*
 * Renders durable feedback for each collected delete record, then reloads the list when the record
 * changed it.
 */
package com.bravavio.aiows.android.home.multiselect

import kotlinx.coroutines.flow.FlowCollector

class DeleteRecordCollector(
    private val controller: HomeMultiSelectController,
) : FlowCollector<HomeDeleteRecord> {
    override suspend fun emit(record: HomeDeleteRecord) {
        val context = HomeDeleteContext.capture(controller.activity)
        // Skips records whose owner differs from the captured context's owner or whose context is
        // no longer current.
        if (context?.owner != record.owner || !context.isCurrent()) return
        controller.renderDurableFeedback(record)
        if (controller.listInvalidation.changed(record)) controller.reloadList(emptySet())
    }
}
