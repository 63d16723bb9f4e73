/*
 * Refreshes the activity's local recovery view on every emitted delete record, ignoring the
 * record's contents.
 */
package com.bravavio.aiows.android.trash.view

import com.bravavio.aiows.android.home.multiselect.HomeDeleteRecord

import kotlinx.coroutines.flow.FlowCollector

private class TrashActivityRecoveryCollector(private val activity: TrashActivity) : FlowCollector<HomeDeleteRecord> {
    override suspend fun emit(value: HomeDeleteRecord) {
        activity.refreshLocalRecovery()
    }
}
