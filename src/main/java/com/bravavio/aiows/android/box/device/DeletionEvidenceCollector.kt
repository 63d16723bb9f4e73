/*
 * Flow collector that hands each non-null catalog evidence value to the activity's view model
 * through applyDeletionCatalog and drops null emissions.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceDeletionCatalogEvidence
import kotlinx.coroutines.flow.FlowCollector

internal class DeletionEvidenceCollector(
    private val activity: DeviceFileManagerActivity,
) : FlowCollector<DeviceDeletionCatalogEvidence?> {

    override suspend fun emit(value: DeviceDeletionCatalogEvidence?) {
        value?.let(activity.viewModel::applyDeletionCatalog)
    }
}
