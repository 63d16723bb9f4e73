/*
 * Refreshes the service notification on every emission of the import-task flow, including null,
 * ignoring the task value itself.
 */
package com.bravavio.aiows.android.box.filesync

import kotlinx.coroutines.flow.FlowCollector

class OnCreateFlowCollector(
    private val service: FileSyncService,
) : FlowCollector<ImportTask?> {
    override suspend fun emit(task: ImportTask?) {
        // 导入任务变化时刷新通知。
        service.updateNotification()
    }
}
