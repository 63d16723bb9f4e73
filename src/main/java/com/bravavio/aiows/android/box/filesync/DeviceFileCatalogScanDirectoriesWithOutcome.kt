/*
 * Trims the requested directories and drops blanks and duplicates, so " /a " and "/a" are scanned
 * once, then gathers per-directory outcomes; any exception yields an empty list.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

private suspend fun DeviceFileCatalog.scanDirectoriesWithOutcome(dirs: List<String>, stillAdmitted: () -> Boolean): List<DeviceFileCatalog.DirScanOutcome> {
    try {
        val normalizedDirs = dirs
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        return collectDirectoryOutcomes(normalizedDirs, stillAdmitted).outcomes
    } catch (e: Exception) {
        Log.e("DeviceFileSyncManager", "结构化目录扫描失败: exception=${e.diagnosticException()}")
        return emptyList()
    }
}
