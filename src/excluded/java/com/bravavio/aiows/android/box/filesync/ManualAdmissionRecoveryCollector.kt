/*
 * Triggers recovery of pending manual admissions each time a phase–journal pair arrives with at
 * least one journal. The phase half is never read.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.flow.FlowCollector

/**
 * 仍有未完成的手动导入日志时恢复待处理的手动准入。
 */
private class ManualAdmissionRecoveryCollector(
    private val coordinator: FileSyncCoordinator
) : FlowCollector<Pair<ImportTaskPhase?, List<DeviceManualImportJournal>>> {
    override suspend fun emit(value: Pair<ImportTaskPhase?, List<DeviceManualImportJournal>>) {
        if (value.second.isNotEmpty()) {
            coordinator.recoverPendingManualAdmissions()
        }
    }
}
