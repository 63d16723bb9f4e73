/*
 * Probes whether a device directory is empty by sending a list command through the test seam or
 * over BLE. It then waits a fixed three seconds and checks whether any discovered file now belongs
 * to that exact directory string.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * 检测指定目录是否为空
 */
internal suspend fun DeviceFileCatalog.isDirectoryEmptyTask(dir: String): Boolean {
    try {
        Log.d("DeviceFileSyncManager", "检查目录是否为空: ${dir.diagnosticFileToken()}")
        val command = "APP&LIST&$dir"
        // 测试替身接管写入时不走 BLE
        val cmdBytes = command.toByteArray(Charsets.UTF_8)
        // The seam returns null when no test override is active, and only then does the command go
        // to the BLE client; a null client skips the write.
        if (DeviceFilePageTestSeam.writeCatalogIfOverridden(context, cmdBytes) == null) {
            bleClientProvider()?.write(command.toByteArray(Charsets.UTF_8))
        }
        Log.d("DeviceFileSyncManager", "发送目录文件列表命令: ${dir.diagnosticFileToken()}")
        // 等待设备返回文件列表
        delay(3000)
        // 检查是否有该目录的文件列表返回（discoveredFiles 中有该目录的文件 = 非空）
        val hasFiles = discoveredFiles.any { it.dir == dir }
        val isEmpty = !hasFiles
        Log.d("DeviceFileSyncManager", "目录 ${dir.diagnosticFileToken()} 检查结果: ${if (isEmpty) "为空" else "非空"}")
        return isEmpty
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Any other failure is reported as non-empty; cancellation is passed on to the caller.
        Log.e("DeviceFileSyncManager", "检查目录是否为空失败: ${dir.diagnosticFileToken()} exception=${e.diagnosticException()}")
        // 检查失败时返回 false（视为非空）
        return false
    }
}
