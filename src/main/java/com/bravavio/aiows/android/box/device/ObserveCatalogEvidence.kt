/*
 * Suspends collecting the coordinator's catalog evidence flow, forwarding each value to the view
 * model through DeletionEvidenceCollector.
 */
package com.bravavio.aiows.android.box.device

import com.bravavio.aiows.android.box.filesync.DeviceDeletionCoordinator

internal suspend fun DeviceFileManagerActivity.observeCatalogEvidence(
    coordinator: DeviceDeletionCoordinator,
) {
    coordinator.catalogEvidence.collect(DeletionEvidenceCollector(this))
}
