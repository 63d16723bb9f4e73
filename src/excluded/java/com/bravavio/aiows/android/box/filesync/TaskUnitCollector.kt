/*
 * Re-renders the activity on every Unit emission, with no task check, because render itself
 * returns early without a task.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.flow.FlowCollector

internal class TaskUnitCollector(
    private val activity: ImportTaskActivity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activity.render()
    }
}
