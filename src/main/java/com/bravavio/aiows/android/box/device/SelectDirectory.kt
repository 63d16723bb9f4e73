/*
 * Applies a group selection action to one directory. It first waits for earlier loads, scans the
 * directory fully if needed, and rechecks that the read ticket, request generation, filter and
 * selection have not moved on. Only a fully scanned directory's candidates feed the selection
 * policy, and a scan that leaves the directory incomplete flags failure.
 */
package com.bravavio.aiows.android.box.device

import kotlinx.coroutines.Job

internal class SelectDirectory {
    suspend fun DeviceFileManagerViewModel.selectDirectory(
        previousLoad: Job?,
        previousDirectoryLoad: Job?,
        ticket: DeviceFilePageReadTicket,
        request: Long,
        dir: String,
        expectedFilter: DeviceFileManagerViewModel.ChipFilter,
        original: Set<String>,
        action: DeviceFileGroupSelectionAction
    ) {
        try {
            // 分页加载先结束，再开这个目录的完整读。
            previousLoad?.join()
            previousDirectoryLoad?.join()
            // A newer request bumps groupSelectionGeneration, so an older request stops here
            // without changing state.
            if (!readIsCurrent(ticket) || request != groupSelectionGeneration) return
            if (dir !in completeSelectionDirectories) {
                groupSelectionScanningDirectory = dir
                scanDirectory(dir, replace = true, refreshTracked = dir in expandedDirs)
            }
            if (!readIsCurrent(ticket) || request != groupSelectionGeneration) return
            // If the user changed the filter or selection during the scan, the action is dropped
            // rather than overwriting their choice.
            if (expectedFilter != chipFilter || selectedKeys != original) return
            if (dir !in completeSelectionDirectories) {
                _groupSelectionFailed.value = true
                return
            }
            // 只取该目录下的候选文件计算选择键。
            selectedKeys = DeviceFileGroupSelectionPolicy.apply(
                action = action,
                candidates = selectionCandidateFiles().filter { it.dir == dir }
                    .mapTo(linkedSetOf(), DeviceFileManagerLogic::selectionKey),
                selected = reconcileLoadedSelection(),
                complete = true
            ) ?: original
        } finally {
            // This runs on every exit, including cancellation, but only for the latest request.
            // That way a superseded request cannot clear a newer request's directory or job.
            if (request == groupSelectionGeneration) {
                groupSelectionScanningDirectory = null
                groupSelectionDirectory = null
                groupSelectionJob = null
                publishRows()
            }
        }
    }
}
