/*
 * Re-renders on every recovery UI emission, null included; render reads the coordinator's current
 * recovery value itself rather than this argument.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.flow.FlowCollector

internal class AutomaticImportRecoveryCollector(
    private val activity: ImportTaskActivity,
) : FlowCollector<AutomaticImportRecoveryUi?> {
    override suspend fun emit(ui: AutomaticImportRecoveryUi?) {
        activity.render()
    }
}
